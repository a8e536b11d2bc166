/*
 * Inspects one URL on its own thread by connecting and reading the content type, length and path,
 * then classifies the resource. Direct video types are reported unchunked with their subtype, and
 * HLS playlists are reported chunked for three sites only. Both callbacks run on this thread, and
 * the finish flag is false only when the connection fails.
 */
package utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the headers of one resource on its own thread and reports it through onVideoFound when
 * it is a video, or an HLS playlist of a site that DownloadInstance downloads in chunks.
 */
public abstract class VideoContentSearch extends Thread {
    Context context;
    String url, page, title;

    public VideoContentSearch(Context context, String url, String page, String title) {
        this.context = context;
        this.url = url;
        this.page = page;
        this.title = title;
    }

    public abstract void onStartInspectingURL();

    public abstract void onFinishedInspectingURL(boolean finished);

    public abstract void onVideoFound(String size, String type, String link, String name, String page, boolean chunked, String website, boolean audio);

    @Override
    public void run() {
        onStartInspectingURL();
        String contentType, size, path;
        try {
            URL link = new URL(url);
            path = link.getPath();
            URLConnection connection = link.openConnection();
            connection.connect();
            // A missing content type becomes empty, so the startsWith and contains checks below
            // need no null test.
            contentType = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase();
            // getContentLengthLong gives -1 when the length is unknown, so size can be "-1".
            size = "" + connection.getContentLengthLong();
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        } catch (Exception e) {
            Log.e("tag1", "error while inspecting " + url + " " + e.getMessage());
            onFinishedInspectingURL(false);
            return;
        }
        String host = Uri.parse(page).getHost();
        String website = host == null ? "" : host.replaceFirst("^(www|m|mobile)\\.", "");
        if (contentType.startsWith("video/")) {
            // For "video/mp4; codecs=x", substring(6) gives "mp4; codecs=x" and the split keeps
            // "mp4".
            onVideoFound(size, contentType.substring(6).split(";")[0].trim(), url, title, page, false, website, false);
        } else if ((contentType.contains("mpegurl") || path.endsWith(".m3u8"))
                && (website.equals("twitter.com") || website.equals("metacafe.com") || website.equals("myspace.com"))) {
            onVideoFound("0", "mp4", url, title, page, true, website, false);
        }
        onFinishedInspectingURL(true);
    }
}
