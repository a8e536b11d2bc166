/*
 * Robolectric tests that queue videos on the download service, or tap MainActivity's download
 * sheet, against files served by the local HTTP server. They then pump the main looper with
 * waitFor until the expected files, queue states or error flags appear. Together they check queue
 * order, Range resumes, pausing across a reload, failures, chunked and playlist joins, the
 * progress notification and Video's JSON round trip.
 */
package com.minezo;

import static com.minezo.LocalServer.row;
import static com.minezo.LocalServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import utils.DownloadManager;
import utils.Video;
import utils.quality;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends ServiceHarness {
    /**
     * Joins a then b: copyOf pads a with zeros to the combined length and arraycopy overwrites
     * that tail with b, so 1500 and 700 bytes give 2200.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /**
     * The download button opens a sheet over videolist. Play starts videoPlayer with the link,
     * download moves the video from videolist to the head of the queue, and a video with qualities
     * first opens a second sheet listing them.
     */
    @Test
    public void sheetDownloadsOrPlaysAVideoAndOffersQualities() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("website", "https://www.example.com")).setup().get();
        Video first = video("first", bytes(2000));
        Video second = video("second", bytes(2000));
        main.videolist.add(first);
        main.videolist.add(second);
        main.findViewById(R.id.download).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is second, so its link must arrive as the "file" extra.
        row(list, 1).findViewById(R.id.play).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(videoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(second.link, play.getStringExtra("file"));

        main.findViewById(R.id.download).performClick();
        list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.download).performClick();
        assertEquals(Arrays.asList(second), main.videolist);
        assertEquals(first, DownloadManager.getDownloading().get(0));
        waitFor(() -> downloaded(first));

        second.qualities.add(new quality("360p", server.put("/360.mp4", "video/mp4", bytes(1500))));
        second.qualities.add(new quality("720p", server.put("/720.mp4", "video/mp4", bytes(2500))));
        main.findViewById(R.id.download).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        row(sheet.findViewById(R.id.recyclerView), 0).findViewById(R.id.download).performClick();
        // The quality sheet is a new BottomSheetDialog that appears only later; by then the 720p
        // entry holds 2500, the length served at /720.mp4.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog() != sheet);
        assertEquals(2500, second.qualities.get(1).size);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.download).performClick();
        // Row 0 is the 360p quality, so its link and size 1500 replace the video's own.
        assertEquals(server.url("/360.mp4"), service.dnInstance.video.link);
        assertEquals("1500", service.dnInstance.video.size);
        waitFor(() -> downloaded(second));
    }

    /**
     * Two queued videos run in order, the first at once. Each file must match its body, the queue
     * must end empty, and a "download finished." notification titled with the first name must
     * exist.
     */
    @Test
    public void downloadsTheFileThenTheNextInTheQueue() throws Exception {
        byte[] body1 = bytes(5000), body2 = bytes(3000);
        Video v1 = video("one", body1);
        Video v2 = video("two", body2);
        service.download(v1);
        service.download(v2);
        assertEquals(v1, service.dnInstance.video);
        waitFor(() -> downloaded(v1) && downloaded(v2));
        assertArrayEquals(body1, Files.readAllBytes(new File(folder, v1.name + ".mp4").toPath()));
        // The second file is found through the path the downloads list recorded, not by name.
        assertArrayEquals(body2, Files.readAllBytes(new File(DownloadManager.isDownloaded(v2).path).toPath()));
        assertTrue(DownloadManager.getDownloading().isEmpty());
        boolean finishedShown = false;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            finishedShown |= v1.name.equals(n.extras.getString(Notification.EXTRA_TITLE)) && "download finished.".equals(n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(finishedShown);
    }

    /**
     * 2500 bytes already on disk must make the service request "bytes=2500-" and append the other
     * 3500, giving all 6000.
     */
    @Test
    public void resumesAPartialFileWithARange() throws Exception {
        byte[] body = bytes(6000);
        Video v = video("partial", body);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, v.name + ".mp4"))) {
            out.write(body, 0, 2500);
        }
        service.download(v);
        waitFor(() -> downloaded(v));
        assertTrue(server.requests.contains("/partial.mp4 bytes=2500-"));
        assertArrayEquals(body, Files.readAllBytes(new File(folder, v.name + ".mp4").toPath()));
    }

    /**
     * After pausing, a new video starts. Unpausing the old one and saving the queue, with no
     * download call, must make it resume from its partial length once the new one ends.
     */
    @Test
    public void aVideoUnpausedDuringAnotherDownloadResumesInItsTurn() throws Exception {
        Video paused = slowDownload();
        File file = new File(folder, paused.name + ".mp4");
        service.pause();
        waitFor(() -> service.dnInstance == null);
        long partial = file.length();
        Video other = video("other", bytes(100 * 1024));
        service.download(other);
        paused.paused = false;
        DownloadManager.saveDownloading();
        // Unpausing must not preempt the running download.
        assertSame(other, service.dnInstance.video);
        // Dropping the per-kilobyte delay lets both finish within waitFor's ten seconds.
        server.delayPerKb = 0;
        waitFor(() -> downloaded(other) && downloaded(paused));
        assertTrue(server.requests.contains("/slow.mp4 bytes=" + partial + "-"));
        assertArrayEquals(server.bodies.get("/slow.mp4"), Files.readAllBytes(file.toPath()));
    }

    /**
     * The "pause" broadcast stops the download and sets paused. With the cached list nulled,
     * getDownloading must rebuild it with the flag still set, and downloadNext must then start
     * nothing.
     */
    @Test
    public void pauseStopsTheDownloadAndSurvivesAReload() {
        Video v = slowDownload();
        app.sendBroadcast(new Intent("pause"));
        waitFor(() -> service.dnInstance == null);
        assertTrue(v.paused);
        DownloadManager.downloading = null;
        assertTrue(DownloadManager.getDownloading().get(0).paused);
        service.downloadNext();
        assertNull(service.dnInstance);
        assertFalse(downloaded(v));
    }

    /**
     * A body shorter than its stated size, a 404 path and a name that leaves the folder must each
     * end with error set, while the good video queued after them still downloads.
     */
    @Test
    public void aFailedDownloadIsMarkedAndTheQueueGoesOn() {
        Video missing = new Video("100", "mp4", server.url("/missing.mp4"), "missing", "", "example.com", false, "");
        Video escaping = video("escaping", bytes(100));
        escaping.name = "../x";
        Video good = video("good", bytes(1000));
        Video cut = video("cut", bytes(3000));
        // Stating 5000 bytes for a 3000-byte body makes the download end short, and the 3000 bytes
        // stay on disk.
        cut.size = "5000";
        service.download(cut);
        service.download(missing);
        service.download(escaping);
        service.download(good);
        waitFor(() -> downloaded(good) && escaping.error && missing.error && cut.error);
        assertEquals(3000, new File(folder, cut.name + ".mp4").length());
        // The "../x" name must not create x.mp4 beside the folder.
        assertFalse(new File(folder.getParentFile(), "x.mp4").exists());
    }

    /**
     * Covers a dailymotion link whose FRAGMENT part is filled with frag(1), frag(2) and so on, a
     * retry after its second chunk fails with 500, and a metacafe playlist whose relative entries
     * resolve under /mc/. Each file must be the segments joined in order.
     */
    @Test
    public void chunkedDownloadsJoinTheChunksInOrder() throws Exception {
        byte[] c1 = bytes(1500), c2 = bytes(700);
        server.put("/dm/frag(1)/seg.ts", "video/mp2t", c1);
        server.put("/dm/frag(2)/seg.ts", "video/mp2t", c2);
        Video dm = new Video("0", "mp4", server.url("/dm/FRAGMENT/seg.ts"), "dm", "", "dailymotion.com", true, "", "hq");
        service.download(dm);
        waitFor(() -> downloaded(dm));
        assertArrayEquals(concat(c1, c2), Files.readAllBytes(new File(folder, dm.name + ".mp4").toPath()));
        // The cache-dir .dat file named after the video must be gone once the chunks are joined.
        assertFalse(new File(app.getCacheDir(), dm.name + ".dat").exists());

        server.put("/cut/frag(1)/seg.ts", "video/mp2t", c1);
        server.put("/cut/frag(2)/seg.ts", "video/mp2t", c2);
        server.broken.add("/cut/frag(2)/seg.ts");
        Video cut = new Video("0", "mp4", server.url("/cut/FRAGMENT/seg.ts"), "cut", "", "dailymotion.com", true, "");
        service.download(cut);
        waitFor(() -> cut.error);
        assertFalse(downloaded(cut));
        server.broken.clear();
        // Clearing error and calling downloadNext retries the failed video, which must then join
        // both chunks.
        cut.error = false;
        service.downloadNext();
        waitFor(() -> downloaded(cut));
        assertArrayEquals(concat(c1, c2), Files.readAllBytes(new File(folder, cut.name + ".mp4").toPath()));

        byte[] s1 = bytes(900), s2 = bytes(1100);
        server.put("/mc/seg1.mp4", "video/mp4", s1);
        server.put("/mc/seg2.mp4", "video/mp4", s2);
        String playlist = "#EXTM3U\n#EXTINF:5,\nseg1.mp4\n#EXTINF:5,\nseg2.mp4\n";
        Video mc = new Video("0", "mp4", server.put("/mc/list.m3u8", "application/vnd.apple.mpegurl", playlist.getBytes()), "mc", "", "metacafe.com", true, "");
        service.download(mc);
        waitFor(() -> downloaded(mc));
        assertArrayEquals(concat(s1, s2), Files.readAllBytes(new File(folder, mc.name + ".mp4").toPath()));

        // A playlist answering 500 must set error.
        server.broken.add("/gone/list.m3u8");
        Video gone = new Video("0", "mp4", server.put("/gone/list.m3u8", "application/vnd.apple.mpegurl", playlist.getBytes()), "gone", "", "metacafe.com", true, "");
        service.download(gone);
        waitFor(() -> gone.error);
        assertFalse(downloaded(gone));
    }

    /**
     * After one second of main-looper time the service is in the foreground with notification 1,
     * whose custom view shows the name and a size-and-speed status.
     */
    @Test
    public void progressNotificationShowsTitleSizeAndSpeed() {
        Video v = slowDownload();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The RemoteViews are inflated into real views so their TextViews can be read.
        View shown = n.contentView.apply(app, new FrameLayout(app));
        assertEquals(v.name, ((TextView) shown.findViewById(R.id.title)).getText().toString());
        String status = ((TextView) shown.findViewById(R.id.status)).getText().toString();
        assertTrue(status, status.startsWith("200 KB  ") && status.endsWith("/s"));
    }

    /**
     * A Video keeps every field through its JSON, and the list rules refuse duplicates. After both
     * lists are nulled, the reloaded copies must match what was left.
     */
    @Test
    public void listsKeepEveryFieldAndTheirRulesAcrossAReload() throws Exception {
        Video v = new Video("123", "mp4", "http://x/v.mp4", "a/b: c?", "http://x/page", "x.com", true, "/p", "hq");
        v.thumbLink = "http://x/t.jpg";
        v.paused = true;
        v.error = true;
        Video back = Video.parse(new JSONObject(v.getJSONAsString()));
        // The ninth argument "hq" prefixes the name, and '/', ':' and '?' each become '_', giving
        // "hq a_b_ c_".
        assertEquals("hq a_b_ c_", back.name);
        assertEquals(v.getJSONAsString(), back.getJSONAsString());

        Video other = new Video("1", "mp4", "http://x/o.mp4", "o", "", "x.com", false, "");
        assertTrue(DownloadManager.addToDownloading(v));
        // A copy parsed from the same JSON is refused, so duplicates are found by value, not
        // identity.
        assertFalse(DownloadManager.addToDownloading(Video.parse(new JSONObject(v.getJSONAsString()))));
        assertTrue(DownloadManager.addToDownloading(other, 0));
        // Position -1 is accepted, while adding v again at 0 is refused as a duplicate.
        assertTrue(DownloadManager.addToDownloads(v, -1));
        assertFalse(DownloadManager.addToDownloads(v, 0));
        assertTrue(DownloadManager.removeFromDownloading(v));
        // other was never added to downloads, so removal reports false.
        assertFalse(DownloadManager.removeFromDownloads(other));
        DownloadManager.downloading = null;
        DownloadManager.downloads = null;
        assertEquals(1, DownloadManager.getDownloading().size());
        assertEquals(other.link, DownloadManager.getDownloading().get(0).link);
        assertEquals(v.getJSONAsString(), DownloadManager.getDownloads().get(0).getJSONAsString());
    }
}
