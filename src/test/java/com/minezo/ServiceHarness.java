package com.minezo;

import static com.minezo.LocalServer.waitFor;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Random;

import utils.DownloadManager;
import utils.Video;

/** A created DownloadService, empty lists, the app's download folder and a local server of videos. */
abstract class ServiceHarness {
    LocalServer server;
    DownloadService service;
    Context app;
    File folder;

    @Before
    public void setUp() throws Exception {
        // DownloadManager keeps these lists in static fields, so they carry over between tests
        // unless cleared here.
        DownloadManager.downloads = null;
        DownloadManager.downloading = null;
        server = new LocalServer();
        app = RuntimeEnvironment.getApplication();
        folder = Environment.getExternalStoragePublicDirectory(app.getString(R.string.app_name));
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        service.pause();
        // Stop the server only once the paused download has let go of its instance, so no transfer
        // outlives the test.
        waitFor(() -> service.dnInstance == null);
        server.stop();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeded with the size, so the same length always gives the same bytes.
        new Random(n).nextBytes(b);
        return b;
    }

    /** A video of the page www.example.com whose body the server gives at /name.mp4. */
    Video video(String name, byte[] body) {
        // The size field is the body length as text, e.g. 204800 for a 200 KB body.
        return new Video("" + body.length, "mp4", server.put("/" + name + ".mp4", "video/mp4", body), name, "https://www.example.com/", "example.com", false, "");
    }

    static boolean downloaded(Video v) {
        return DownloadManager.isDownloaded(v) != null;
    }

    /** Starts a 200 KB download that the server sends slowly, and waits for its first bytes. */
    Video slowDownload() {
        // Slows the server so the download is still running when the test acts on it.
        server.delayPerKb = 20;
        Video v = video("slow", bytes(200 * 1024));
        service.download(v);
        // Bytes in name.mp4 show the transfer has really begun.
        waitFor(() -> new File(folder, v.name + ".mp4").length() > 0);
        return v;
    }
}
