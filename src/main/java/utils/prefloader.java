package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.minezo.App;

public class prefloader {
    public static SharedPreferences Tpdata;
    public static String DataFileName = "Uprefs";
    /**
     * Stored as a string; missing or non-numeric values give 0.
     */
    public static int LoadPref(String Prefname){
        // Reassigns the shared handle on every load, undoing destroy.
        Tpdata = App.c().getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
        try{
            String data = Tpdata.getString(Prefname, "0");
            int UTDEC = Integer.parseInt(data);
            return UTDEC;
        }
        catch (Exception e){
            return 0;
        }
    }
    public static String LoadPrefString(String Prefname){
        Tpdata = App.c().getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
        try{
            String data = Tpdata.getString(Prefname, "");
            Log.e("loadPrefStr",Prefname+":"+data);
            return data;
        }
        catch (Exception e){
        }
        return "";
    }
    /**
     * commit writes synchronously, blocking the calling thread until the write finishes.
     */
    public static void SavePref(String Prefname,String Pref){
        // Lazily reopens the handle after destroy or before init; needs App.c() to be non-null.
        if(Tpdata==null) {
            Tpdata = App.c().getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = Tpdata.edit();
        editor.putString(Prefname, Pref);
        editor.commit();
        Log.e("savePref",Prefname+":"+Pref);
    }
    public static void destroy(){
        if(Tpdata!=null)
            Tpdata = null;
    }
    public static void init(Context c){
        Tpdata = c.getSharedPreferences(DataFileName, Context.MODE_PRIVATE);
    }
}
