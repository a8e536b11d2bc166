/*
 * Checks, under Robolectric, how MainActivity and its helpers find videos on each supported site
 * and put them in main.videolist. Most tests open MainActivity on a site through the "website"
 * extra, hand a page or resource URL to the WebView's client, and wait for the list to change. The
 * local server supplies the video bodies, JSON and playlists whose lengths and links the
 * assertions check. Background work is awaited with waitFor, or by joining VideoContentSearch
 * threads so that a count of zero or one is final before it is checked.
 */
package com.minezo;

import static com.minezo.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import utils.Video;
import utils.VideoContentSearch;
import utils.jsCodeManager;
import utils.vimeoHelper;

@RunWith(RobolectricTestRunner.class)
public class VideoFindingTest {
    /**
     * A new server for each test; setUp stores two bodies of 3000 and 4000 bytes, and the tests
     * expect those lengths as the video sizes.
     */
    LocalServer server;
    MainActivity main;
    WebView webView;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.put("/a.mp4", "video/mp4", new byte[3000]);
        server.put("/b.mp4", "video/mp4", new byte[4000]);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Must run before a test touches main, webView or client, since all three are set here.
     */
    void open(String website, String pageUrl) {
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("website", website)).setup().get();
        webView = main.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
        // Reporting pageUrl as visited, rather than loading it, gives the activity its current
        // page address without any network load.
        client.doUpdateVisitedHistory(webView, pageUrl, false);
    }

    /** Waits for every VideoContentSearch thread to end, then for the main looper. */
    static void joinSearches() throws InterruptedException {
        // Only threads alive at this moment are joined, each for at most ten seconds; a search
        // that has already ended is not in the set and needs no join.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof VideoContentSearch) t.join(10000);
        waitFor(() -> true);
    }

    @Test
    public void facebookVideoIsInspectedAndListed() {
        open("https://m.facebook.com", "https://m.facebook.com/story");
        String link = server.url("/a.mp4");
        main.processVideo(link, "123", "http://thumb/1.jpg", "A clip");
        // Waiting on the thumbnail as well as the count means the assertions below see a filled-in
        // entry.
        waitFor(() -> main.videolist.size() == 1 && main.videolist.get(0).thumbLink != null);
        Video v = main.videolist.get(0);
        assertEquals(link, v.link);
        assertEquals("http://thumb/1.jpg", v.thumbLink);
        assertTrue(v.name.contains("A clip"));
        assertEquals("3000", v.size);
        // The website is the page host without its "m." prefix, and the size is the server body
        // length as a string.
        assertEquals("facebook.com", v.website);
    }

    @Test
    public void instagramSingleVideoThenSidecar() {
        open("https://www.instagram.com", "https://www.instagram.com/p/abc/");
        // The final assertion checks that the local server received no cookies, so this session
        // cookie is not sent to the JSON URL's host.
        CookieManager.getInstance().setCookie("https://www.instagram.com", "sessionid=secret");
        String single = "{\"graphql\":{\"shortcode_media\":{\"__typename\":\"GraphVideo\","
                + "\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":\"Caption\"}}]},"
                + "\"video_url\":\"" + server.url("/a.mp4") + "\",\"display_url\":\"http://thumb/a.jpg\"}}}";
        main.processInstaVideo(server.put("/p/abc/", "application/json", single.getBytes()));
        waitFor(() -> main.videolist.size() == 1 && main.videolist.get(0).thumbLink != null);
        assertEquals(server.url("/a.mp4"), main.videolist.get(0).link);
        assertEquals("http://thumb/a.jpg", main.videolist.get(0).thumbLink);
        assertEquals("instagram.com", main.videolist.get(0).website);

        // The middle child has no video_url, and a.mp4 is already listed from the single post, so
        // the test waits for two entries.
        String sidecar = "{\"graphql\":{\"shortcode_media\":{\"__typename\":\"GraphSidecar\","
                + "\"edge_media_to_caption\":{\"edges\":[]},\"edge_sidecar_to_children\":{\"edges\":["
                + "{\"node\":{\"video_url\":\"" + server.url("/a.mp4") + "\",\"display_url\":\"t1\"}},"
                + "{\"node\":{\"display_url\":\"image\"}},"
                + "{\"node\":{\"video_url\":\"" + server.url("/b.mp4") + "\",\"display_url\":\"t2\"}}]}}}}";
        main.processInstaVideo(server.put("/p/two/", "application/json", sidecar.getBytes()));
        waitFor(() -> main.videolist.size() == 2);
        List<String> links = new ArrayList<>();
        // Pairing each link with its size checks that a.mp4 got 3000 and b.mp4 got 4000, not just
        // that both links are present.
        for (Video v : main.videolist) links.add(v.link + " " + v.size);
        assertTrue(links.contains(server.url("/a.mp4") + " 3000"));
        assertTrue(links.contains(server.url("/b.mp4") + " 4000"));
        assertTrue(server.cookies.toString(), server.cookies.isEmpty());
    }

    @Test
    public void instagramScriptIsOneJavascriptUrl() {
        // The script must be one javascript: URL with no newline, and it must call back into
        // processInstaVideo with the post permalink.
        String js = jsCodeManager.getInstaInjectCode();
        assertTrue(js.startsWith("javascript:"));
        assertTrue(js.contains("prepareVideo = function"));
        assertTrue(js.contains("FBDownloader.processInstaVideo(permalink + '?__a=1')"));
        assertFalse(js.contains("\n"));
    }

    @Test
    public void vimeoConfigGivesItsQualitiesOrFails() throws Exception {
        String config = "{\"request\":{\"files\":{\"progressive\":["
                + "{\"quality\":\"360p\",\"url\":\"http://v/360.mp4\"},{\"quality\":\"720p\",\"url\":\"http://v/720.mp4\"}]}},"
                + "\"video\":{\"thumbs\":{\"640\":\"http://v/t.jpg\"},\"id\":\"42\",\"title\":\"Clip\"}}";
        // A one-element array lets the anonymous callbacks store a result that the test thread
        // polls: an Integer on failure, a Video on success.
        final Object[] result = new Object[1];
        new vimeoHelper(server.put("/config", "application/json", config.getBytes())) {
            public void onLoadFailed(int errorCode) { result[0] = errorCode; }
            public void onLoadFinish(Video video) { result[0] = video; }
        }.load();
        waitFor(() -> result[0] != null);
        Video video = (Video) result[0];
        // With two progressive files the 720p URL becomes the link, while qualities keeps both in
        // config order, 360p first; the page is built from id 42.
        assertEquals("http://v/720.mp4", video.link);
        assertEquals(2, video.qualities.size());
        assertEquals("360p", video.qualities.get(0).quality);
        assertEquals("http://v/t.jpg", video.thumbLink);
        assertEquals("https://vimeo.com/42", video.page);

        result[0] = null;
        // A config with an empty files object must end in onLoadFailed with -2 rather than in a
        // Video.
        new vimeoHelper(server.put("/bad", "application/json", "{\"request\":{\"files\":{}}}".getBytes())) {
            public void onLoadFailed(int errorCode) { result[0] = errorCode; }
            public void onLoadFinish(Video video) { result[0] = video; }
        }.load();
        waitFor(() -> result[0] != null);
        assertEquals(-2, result[0]);
    }

    @Test
    public void vimeoPlayerResourceStartsTheHelper() throws Exception {
        open("https://vimeo.com", "https://vimeo.com/42");
        // Binding port 0 and closing the socket yields a port with nothing listening, so routing
        // Ion through it makes the helper's request fail with the logged code -1.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
        ion.configure().proxy("127.0.0.1", closedPort);
        try {
            String url = "https://player.vimeo.com/video/42/config";
            client.onLoadResource(webView, url);
            waitFor(() -> logged("error while loading vimeo helper -1     /   " + url));
        } finally {
            // Done in finally so that the default Ion instance does not keep the dead proxy after
            // this test, even when the wait fails.
            ion.configure().disableProxy();
        }
    }

    /**
     * Looks for an exact match among the messages Robolectric has captured from android.util.Log.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.equals(text)) return true;
        return false;
    }

    @Test
    public void dailymotionPlaylistGivesAChunkedVideo() {
        open("https://www.dailymotion.com", "https://www.dailymotion.com/video/x1");
        // This aac_hd playlist has segment paths without the sec(abc) part that its own URL has;
        // it is only logged and nothing is listed.
        String other = "#EXTM3U\n#EXTINF:10,\n/video/frag(1)/seg.ts\n";
        client.onLoadResource(webView, server.put("/sec(abc)/dailymotion/proxy/aac_hd.m3u8", "application/vnd.apple.mpegurl", other.getBytes()));
        waitFor(() -> logged("dailymotion video sec not found " + other));
        assertEquals(0, main.videolist.size());
        // Here the segments sit under /sec(abc)/video/frag(n)/, so one chunked entry is expected,
        // with quality hq taken from aac_hq and frag(1) replaced by FRAGMENT in the link.
        String playlist = "#EXTM3U\n#EXTINF:10,\n/sec(abc)/video/frag(1)/seg.ts\n#EXTINF:10,\n/sec(abc)/video/frag(2)/seg.ts\n";
        String url = server.put("/sec(abc)/dailymotion/proxy/aac_hq.m3u8", "application/vnd.apple.mpegurl", playlist.getBytes());
        client.onLoadResource(webView, url);
        waitFor(() -> main.videolist.size() == 1);
        Video v = main.videolist.get(0);
        assertTrue(v.chunked);
        assertEquals("dailymotion.com", v.website);
        assertEquals("hq", v.quality);
        assertEquals(server.url("/sec(abc)/video/FRAGMENT/seg.ts"), v.link);
    }

    @Test
    public void otherSitesListEachVideoResourceOnce() throws Exception {
        open("https://www.example.com", "https://www.example.com/watch");
        // An HTML resource lists nothing, and the join makes sure its search has finished before
        // zero is asserted.
        client.onLoadResource(webView, server.put("/page.html", "text/html", "<html></html>".getBytes()));
        joinSearches();
        assertEquals(0, main.videolist.size());

        client.onLoadResource(webView, server.url("/a.mp4"));
        joinSearches();
        // Loading the same mp4 a second time must not add a second entry.
        client.onLoadResource(webView, server.url("/a.mp4"));
        joinSearches();
        assertEquals(1, main.videolist.size());
        Video v = main.videolist.get(0);
        assertEquals("3000", v.size);
        assertEquals("mp4", v.type);
        assertEquals("example.com", v.website);
        assertFalse(v.chunked);
    }

    @Test
    public void hlsPlaylistOfAChunkSiteGivesAChunkedVideo() throws Exception {
        open("https://www.metacafe.com", "https://www.metacafe.com/watch/1/");
        // A playlist holding only its header line still gives a chunked entry on this site, whose
        // link is the playlist URL itself.
        String url = server.put("/list.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n".getBytes());
        client.onLoadResource(webView, url);
        joinSearches();
        assertEquals(1, main.videolist.size());
        assertTrue(main.videolist.get(0).chunked);
        assertEquals("metacafe.com", main.videolist.get(0).website);
        assertEquals(url, main.videolist.get(0).link);
    }

    @Test
    public void downloadButtonRefusesYoutubeAndSaysWhenNothingFound() {
        open("https://www.example.com", "https://www.example.com/");
        // With nothing listed, the button only shows a toast.
        main.findViewById(R.id.download).performClick();
        assertEquals("No video found yet", ShadowToast.getTextOfLatestToast());

        // Once the visited page is a YouTube address, the button refuses with a toast and opens no
        // dialog.
        client.doUpdateVisitedHistory(webView, "https://m.youtube.com/watch?v=1", false);
        main.findViewById(R.id.download).performClick();
        assertEquals("Due to legal districtions, youtube is not supported", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
