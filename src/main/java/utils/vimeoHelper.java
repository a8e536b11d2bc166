/*
 * Fetches a Vimeo player config JSON with Ion, parses its progressive file list into quality/link
 * pairs along with the thumbnail, id and title, and hands the built Video to the subclass through
 * onLoadFinish, or an error code through onLoadFailed. getFileSize expects a Video whose qualities
 * list is already filled, such as the one from load. It probes each link on a background task and
 * then calls onLoadFinish again with that same Video, so subclasses may receive it twice.
 */
package utils;

import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.minezo.App;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class vimeoHelper {
    public String url;

    public vimeoHelper(String url) {
        this.url = url;
    }

    public void load() {
        Ion.with(App.getInstance()).load(url).asString().setCallback(new FutureCallback<String>() {
            public void onCompleted(Exception e, String result) {
                // A network error or a null body reports -1, while parse problems report -2, so
                // the subclass can tell the two apart.
                if (e != null || result == null)
                    onLoadFailed(-1);
                else
                    parseResult(result);
            }
        });

    }

    private void parseResult(String response) {
        Log.e("tag1", "vimeo config result " + response);
        // Any missing key lands in the catch below as -2, and so does an empty progressive array,
        // because q.get(q.size() - 1) then throws.
        try {
            JSONObject resultJson = new JSONObject(response);

            // each video quality -> link
            JSONArray files = resultJson.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");
            List<quality> q = new ArrayList();
            for (int i = 0; i < files.length(); i++) {
                String quality = files.getJSONObject(i).getString("quality");
                String link = files.getJSONObject(i).getString("url");
                q.add(new quality(quality, link));
            }
            // video thumb
            String thumbLink = resultJson.getJSONObject("video").getJSONObject("thumbs").getString("640");
            // video link
            String videoId = resultJson.getJSONObject("video").getString("id");
            String videoTitle = resultJson.getJSONObject("video").getString("title");

            // Keeps at most 30 characters: a 45-character title keeps its first 30 before the date
            // suffix is appended.
            videoTitle = videoTitle.length() > 30 ? videoTitle.substring(0, 30) : videoTitle;
            // The last entry of the progressive list supplies the main link, so the result depends
            // on the order Vimeo returns.
            Video result = new Video("0", "mp4",
                    q.get(q.size() - 1).link, videoTitle + Video.fileNameDate(),
                    "https://vimeo.com/" + videoId, "vimeo.com", false, "");
            result.thumbLink = thumbLink;
            result.qualities = q;


            onLoadFinish(result);


        } catch (Exception e) {
            Log.e("tag1", "error while parsing vimeo config " + e.getMessage());
            e.printStackTrace();
            onLoadFailed(-2);
        }
    }


    abstract public void onLoadFailed(int errorCode);

    abstract public void onLoadFinish(Video result);


    public void getFileSize(Video v) {
        new customAsyncTask(new BackgroundCallback() {
            @Override
            public Object onBackground(Object post) {
                try {

                    // If any link's content type is not video/mp4, compared case-insensitively,
                    // the whole list is cleared and probing stops, leaving v.size untouched.
                    for (int i = 0; i < v.qualities.size(); i++) {

                        Log.e("tag2", "checking file  :    " + v.qualities.get(i).link);

                        URL u = new URL(v.qualities.get(i).link);

                        URLConnection conn = u.openConnection();
                        conn.connect();

                        int contentLength = conn.getContentLength();
                        String contentType = conn.getContentType();
                        ((HttpURLConnection) conn).disconnect();
                        if (!contentType.toLowerCase().equals("video/mp4")) {
                            v.qualities.clear();
                            break;
                        }

                        v.qualities.get(i).size = contentLength;


                        Log.e("tag2", "file size :    " + v.qualities.get(i).size);

                        Log.e("tag2", "file content type  :    " + contentType);
                    }

                    // Size comes from the last quality, matching the link picked in parseResult.
                    if (v.qualities.size() > 0)
                        v.size = v.qualities.get(v.qualities.size() - 1).size + "";


                } catch (IOException e) {
                    // An IOException stops probing partway; sizes already set stay in place.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public void onPost(Object post) {
                // Runs whether probing succeeded, cleared the list or failed.
                onLoadFinish(v);
            }


        }, v);
    }
}
