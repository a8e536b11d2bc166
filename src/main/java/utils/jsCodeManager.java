/*
 * Reads the insta.js asset once and caches its text in a static field, so later calls return the
 * cached copy. It returns an empty string when there is no app instance or the read fails.
 */
package utils;

import com.minezo.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class jsCodeManager {
   static String jsCode = "";
    public static String getInstaInjectCode(){
        // An empty script leaves the cache empty, so the asset is read again on every call.
        if (jsCode.length()>0)
            return jsCode;
        BufferedReader br = null;
        try {
            if(App.getInstance()==null)return "";
            br = new BufferedReader(
                    new InputStreamReader(App.getInstance().getAssets().open("insta.js")));
            String res = "";
            // readLine drops the line terminators and none are added back, so the lines are joined
            // into one.
            for (String line; (line = br.readLine()) != null; res += line) { }
            jsCode = res;
            return jsCode;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null)try {
                br.close();
            } catch (IOException e) {}
        }
        return "";
    }
}
