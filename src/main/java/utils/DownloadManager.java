/*
 * Keeps two static lists of Video objects, one for downloads in progress and one for finished
 * downloads. Each list is cached in memory and persisted as a JSON array in downloading.txt or
 * downloads.txt in the app's private "data" directory. The getters return the cached list when it
 * is non-empty and otherwise parse the file. The add and remove methods change the cached list and
 * then rewrite the whole file, and lookups compare entries with Video.equals.
 */
package utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.minezo.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {

    public static List<Video> downloads;
    public static List<Video> downloading;

    /**
     * Does not fill the static field itself; initDownloading stores the result. A missing or empty
     * file or a parse failure gives a new empty list.
     */
    public static List<Video> getDownloading() {
        if (downloading != null && downloading.size() > 0)
            return downloading;
        String fileContent = readFile("downloading.txt");
        try {
            if (fileContent.length() == 0)
                return new ArrayList<>();
            JSONArray jsonArray = new JSONArray(fileContent);
            return Video.parseBulk(jsonArray);

        } catch (Exception e) {
            Log.e("tag1", "error while loading favs " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static List<Video> getDownloads() {
        // An empty cached list counts as no cache, so the file is parsed again on each call while
        // the list is empty.
        if (downloads != null && downloads.size() > 0)
            return downloads;
        String fileContent = readFile("downloads.txt");
        try {
            if (fileContent.length() == 0)
                return new ArrayList<>();
            JSONArray jsonArray = new JSONArray(fileContent);
            downloads = Video.parseBulk(jsonArray);

        } catch (Exception e) {
            Log.e("tag1", "error while loading favs " + e.getMessage());
            e.printStackTrace();
            return new ArrayList<>();
        }
        return downloads;
    }

    /**
     * Returns the stored instance that equals the argument rather than the argument itself, so
     * callers remove or update the entry actually in the list.
     */
    public static Video isOnDownloading(Video video) {
        initDownloading();
        for (int i = 0; i < downloading.size(); i++) {
            if (downloading.get(i).equals(video)) {
                return downloading.get(i);
            }
        }
        return null;
    }

    public static Video isDownloaded(Video video) {
        downloads = getDownloads();
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).equals(video)) {
                return downloads.get(i);
            }
        }
        return null;
    }

    public static List<Video> initDownloading() {
        if (downloading == null || downloading.size() == 0)
            downloading = getDownloading();
        return downloading;
    }

    public static boolean addToDownloading(Video video) {

        return addToDownloading(video, -1);
    }

     /**
      * A video already present is not added again and false is returned without a write. A
      * position of -1 appends; any other value inserts at that index.
      */
     public static boolean addToDownloading(Video video, int position) {
         Video existedVideo = isOnDownloading(video);
        if (existedVideo != null)
            return false;
        initDownloading();
        if (position == -1)
            downloading.add(video);
        else
            downloading.add(position, video);
        saveDownloading();
        return true;
    }

    /**
     * Same rule as addToDownloading: a duplicate returns false, -1 appends, and any other value
     * inserts at that index.
     */
    public static boolean addToDownloads(Video video, int position) {
        downloads=getDownloads();
        Video existedVideo = isDownloaded(video);
        if (existedVideo != null)
            return false;
        if (position == -1)
            downloads.add(video);
        else
            downloads.add(position, video);
        saveDownloads();

        return true;
    }

    public static boolean removeFromDownloading(Video video) {
        Video videotodelete = isOnDownloading(video);
        if (videotodelete == null)
            return false;
        initDownloading();
        downloading.remove(videotodelete);
        saveDownloading();
        return true;
    }

    public static boolean removeFromDownloads(Video video) {
        Video videotodelete = isDownloaded(video);
        if (videotodelete == null)
            return false;
        downloads = getDownloads();
        downloads.remove(videotodelete);
        saveDownloads();
        return true;
    }

    public static void saveDownloading() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < downloading.size(); i++) {
                // Each video is serialized to text and parsed back so the array holds JSON objects
                // rather than quoted strings, which Video.parseBulk reads on the next load.
                jsonArray.put(new JSONObject(downloading.get(i).getJSONAsString()));
            }
            saveFile(jsonArray.toString(), "downloading.txt");
        } catch (Exception e) {
            Log.e("tag1", "error while saving favs " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void saveDownloads() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < downloads.size(); i++) {
                jsonArray.put(new JSONObject(downloads.get(i).getJSONAsString()));
            }
            saveFile(jsonArray.toString(), "downloads.txt");
        } catch (Exception e) {
            Log.e("tag1", "error while saving downloads " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the named file with the data and returns the directory's path, not the file's;
     * write errors are logged and not reported to the caller.
     */
    public static String saveFile(String data, String path) {

        Log.e("tag1", "saving file  themes/" + path);
        ContextWrapper cw = new ContextWrapper(App.getInstance().getApplicationContext());
        File directory = cw.getDir("data", Context.MODE_PRIVATE);
        if (!directory.exists())
            directory.mkdir();
        File storedFile = new File(directory, path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(storedFile);
            fos.write(data.getBytes());
        } catch (Exception e) {
            Log.e("tag1", "error write file : " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                Log.e("tag1", "error saving file :" + e.getMessage());
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }

    public static String readFile(String filename) {
        Log.e("tag1", "read file :themes/" + filename);
        ContextWrapper cw = new ContextWrapper(App.getInstance().getApplicationContext());
        File directory = cw.getDir("data", Context.MODE_PRIVATE);
        if (!directory.exists())
            directory.mkdir();
        try {
            File storedFile = new File(directory, filename);
            if (!storedFile.exists())
                return "";
            FileInputStream fis = new FileInputStream(storedFile);
            // The buffer is sized to the whole file length, so the file is read in one call; a
            // missing file gives "", which the getters treat as an empty list.
            byte[] bytearray = new byte[(int) storedFile.length()];
            try {
                fis.read(bytearray);
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
            return new String(bytearray);
        } catch (Exception e) {
            Log.e("tag1", "read file exception" + filename + "/" + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }


}
