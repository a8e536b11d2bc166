/*
 * Stores string values in one private SharedPreferences file, Uprefs, through a static handle that
 * every method shares. Integers are kept as strings and parsed on load. The load methods reopen
 * the handle from App.getInstance() on each call. SavePref reuses the handle and reopens it only
 * when it is null.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.minezo.App;

public class prefloader {
    public static SharedPreferences preferences;
    public static String DataFileName = "Uprefs";
    public static int LoadPref(String name){
        preferences = App.getInstance().getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
        try{
            // The default "0" makes a missing key load as 0. getString throws if the key holds a
            // value that is not a string, and the catch also turns that into 0.
            String data = preferences.getString(name, "0");
            return Integer.parseInt(data);
        }
        catch (Exception e){
            return 0;
        }
    }
    public static String LoadPrefString(String name){
        preferences = App.getInstance().getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
        try{
            String data = preferences.getString(name, "");
            Log.e("loadPrefStr",name+":"+data);
            return data;
        }
        catch (Exception e){
        }
        return "";
    }
    public static void SavePref(String name,String value){
        // Lazily reopens the handle after destroy or before init; needs App.getInstance() to be non-null.
        if(preferences==null) {
            preferences = App.getInstance().getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        // commit writes to disk on the calling thread and blocks until the write finishes.
        editor.commit();
        Log.e("savePref",name+":"+value);
    }
    public static void destroy(){
        if(preferences!=null)
            preferences = null;
    }
    public static void init(Context c){
        preferences = c.getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
    }
}
