/*
 * Holds one downloadable media entry with its metadata and round-trips it through JSON:
 * getJSONAsString writes every field, parse reads them back, and parseBulk applies parse to each
 * element of an array. Missing keys default to an empty string or false. The constructor prefixes
 * the name with the quality and replaces filename-illegal characters; parse then puts the stored
 * name back unchanged in place of that prefixed form. Sizes are shown in human-readable units,
 * taken either from the stored size string or from the length of the file at path.
 */
package utils;

import android.util.Log;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Video {
    /**
     * size holds a byte count as text; getFileSizeStr parses it and treats a value that fails to
     * parse as zero.
     */
    public String size,type,link,name,quality,path,page,thumbLink,website;
    public boolean error,chunked;
    public List<quality>qualities = new ArrayList<>();
    public boolean paused = false;

    public Video(String size, String type, String link, String name, String page, String website,boolean chunked,String path,String quality){
        this.size = size;
        this.path = path;
        this.type = type;
        this.link = link;
        this.quality = quality;
        // An empty quality still adds a leading space.
        this.name = sanitizeFilename(quality + " " + name);
        this.page = page;
        this.website = website;
        this.chunked = chunked;
        Log.e("tag2","video created " + name + "    " + link);
        Log.e("tag2","thumblink :" + thumbLink);
    }

    public Video(String size, String type, String link, String name, String page, String website, boolean chunked, String path) {
        this(size,type, link, name,page,website, chunked, path,"");
    }

    public String getWebsite(){
        if (website.contains("http")){
            return website;
        }else {
            return "https://"+website;
        }
    }

    public static String fileNameDate(){
        // Gives a timestamp to the second with underscores only, so it can be used in a filename;
        // the fixed US locale keeps the digits ASCII.
        return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
    }
    public static String sanitizeFilename(String name) {
        // Replaces each single occurrence of \ / : * ? " < > | with an underscore; every other
        // character, including spaces, is kept.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
    public static String sanitizeFilenamePro(String inputName) {
        // Stricter form: each run of characters other than letters, digits, dot and underscore
        // becomes one underscore, so "my clip!.mp4" becomes "my_clip_.mp4".
        return inputName.replaceAll("[^a-zA-Z0-9\\._]+", "_");
    }


    public static List<Video> parseBulk(JSONArray jsonArray){
        try {
            List<Video>res = new ArrayList<>();
            for (int i=0;i<jsonArray.length();i++){
                // Elements that parse cannot read come back as null and are skipped. An element
                // that is not an object makes getJSONObject throw, which returns null for the
                // whole batch instead of a partial list.
                Video v = Video.parse(jsonArray.getJSONObject(i));
                if (v!=null){
                    res.add(v);
                }
            }
            return res;
        } catch (Exception e) {
            Log.e("tag1","error while parsing bulk wallpaper : "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public String getFileSizeStr(){
        long size2 = 0;
        try {
            size2 =Long.parseLong(this.size);
        }catch (Exception ex){

        }
        // A size that fails to parse, is zero or is negative gives an empty string.
        if (size2<=0)return "";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups is the floor of the size's base-1024 logarithm: 1536 gives 1, and 1536/1024
        // = 1.5 formats as "1.5 KB".
        int digitGroups = (int) (Math.log10(size2)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size2/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public boolean equals(Video v){
        // This overloads equals and does not override Object.equals, so collections that call
        // equals(Object) never reach it. It compares links by reference first, then by content; a
        // null argument throws.
        return v.link == link || this.link.equals(v.link);
    }
    public String getJSONAsString(){
        try {
            // These key names must match the ones that parse reads.
            JSONObject j = new JSONObject();
            j.put("size",size);
            j.put("type",type);
            j.put("link",link);
            j.put("quality",quality);
            j.put("path",path);
            j.put("name",name);
            j.put("page",page);
            j.put("error",error);
            j.put("thumbLink",thumbLink);
            j.put("website",website);
            j.put("paused",paused);
            j.put("chunked",chunked);
            return j.toString();
        } catch (Exception e) {
            Log.e("tag1","exception while getJSONasString " + e.getMessage());
            e.printStackTrace();
        }
        // Building the JSON failed, so the result is an empty string.
        return "";
    }
    public static Video parse(JSONObject j){
        try{
            String size = getJSString("size",j);
            String type = getJSString("type",j);
            String link = getJSString("link",j);
            String quality = getJSString("quality",j);
            String name = getJSString("name",j);
            String path = getJSString("path",j);
            String page = getJSString("page",j);
            String thumbLink = getJSString("thumbLink",j);
            String website = getJSString("website",j);
            boolean paused = getJSBoolean("paused",j);
            boolean chunked = getJSBoolean("chunked",j);
            boolean error = getJSBoolean("error",j);
            // Passing quality makes the constructor prefix and sanitize the name again.
            Video v = new Video(size, type, link, name, page, website,chunked,path,quality);
            // Replaces the constructor's prefixed and sanitized name with the stored value,
            // unchanged.
            v.name = name;
            v.thumbLink = thumbLink;
            v.error = error;
            v.paused = paused;
            return v;
        }catch (Exception ex){
            Log.e("tag1","error while parsing video : " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }
    /**
     * Any failed lookup, such as a missing key, gives an empty string instead of an exception.
     */
    public static String getJSString(String name,JSONObject j){
        try {
            return j.getString(name);
        } catch (Exception e) {

        }
        return "";
    }
    /**
     * Uses the same pattern as getJSString, but the default is false.
     */
    public static boolean getJSBoolean(String name,JSONObject j){
        try {
            return j.getBoolean(name);
        } catch (Exception e) {

        }
        return false;
    }
    /**
     * Defaults to 0 on failure; unlike the two helpers above, it is an instance method and prints
     * the stack trace.
     */
    public int getJSInt(String name,JSONObject j){
        try {
            return j.getInt(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getFileSizeLocalStr(){
        // File.length returns 0 for a file that does not exist, and longToSize turns 0 into an
        // empty string.
        return
                longToSize(new File(path).length());
    }

    /**
     * Uses the same unit scaling as getFileSizeStr on a given byte count: 5242880 gives 2 groups
     * and "5 MB". A null argument throws when it is unboxed.
     */
    public String longToSize(Long size){

        if (size<=0)return "";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
