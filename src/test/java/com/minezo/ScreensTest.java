/*
 * Robolectric tests of the screens: MainActivity's browser controls, the two-tab downloads screen
 * with its banner, each row state and action in the downloading and downloaded tabs, the video
 * player and the preference helpers. Tabs are found by fragment type among the activity's
 * fragments, rows are laid out through LocalServer.row, and the download cases wait on the running
 * service.
 */
package com.minezo;

import static com.minezo.LocalServer.row;
import static com.minezo.LocalServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import utils.DownloadInstance;
import utils.DownloadManager;
import utils.Video;
import utils.prefloader;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ServiceHarness {
    /**
     * Opens DownloadsActivity on the tab index given in the "page" extra.
     */
    DownloadsActivity downloads(int page) {
        return Robolectric.buildActivity(DownloadsActivity.class, new Intent().putExtra("page", page)).setup().get();
    }

    /**
     * Returns the root view of the first attached fragment of the given type, and fails the test
     * if there is none.
     */
    static View tab(DownloadsActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError("no " + type);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Typing an address and pressing done loads it. Back toasts with no history and goes back once
     * with history, refresh reloads, the site button loads the start address, and the downloads
     * button opens DownloadsActivity.
     */
    @Test
    public void browserControlsDriveTheWebView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("website", "https://vimeo.com")).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        // File URLs must not get universal access in the WebView.
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        EditText box = main.findViewById(R.id.link_text);
        box.setText("https://vimeo.com/typed");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://vimeo.com/typed", shadowOf(webView).getLastLoadedUrl());

        main.findViewById(R.id.back1).performClick();
        assertEquals("Cant go back", ShadowToast.getTextOfLatestToast());
        // Three history entries give the WebView somewhere to go back to.
        shadowOf(webView).pushEntryToHistory("https://vimeo.com/1");
        shadowOf(webView).pushEntryToHistory("https://vimeo.com/2");
        shadowOf(webView).pushEntryToHistory("https://vimeo.com/3");
        main.findViewById(R.id.back1).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        main.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        main.findViewById(R.id.home_website).performClick();
        assertEquals("https://vimeo.com", shadowOf(webView).getLastLoadedUrl());
        main.findViewById(R.id.downloads).performClick();
        assertEquals(DownloadsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The back key goes back in the WebView instead of finishing while history remains; only
        // the home button finishes.
        main.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.findViewById(R.id.home).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * Opened on page 1, the pager shows the finished tab, the tabs read Downloading and
     * Downloaded, and home finishes the activity.
     */
    @Test
    public void downloadsScreenHasTwoTabsTheBannerAndHome() {
        DownloadsActivity activity = downloads(1);
        SmartTabLayout tabs = activity.findViewById(R.id.viewpagertab);
        assertEquals("Downloading", ((TextView) tabs.getTabAt(0)).getText().toString());
        assertEquals("Downloaded", ((TextView) tabs.getTabAt(1)).getText().toString());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        AdView ad = activity.findViewById(R.id.adView);
        assertEquals("ca-app-pub-3940256099942544/6300978111", ad.getAdUnitId());
        activity.findViewById(R.id.home).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Three queued states show as the size alone, "Paused" or "error". Once a download runs, its
     * row shows a pause icon and the others read "Pending", "Paused" and "Error". Their action
     * buttons then resume each in turn until the list is empty.
     */
    @Test
    public void downloadingTabShowsEachStateAndItsActions() {
        Video pending = video("pending", bytes(2048)), paused = video("paused", bytes(2048)), failed = video("failed", bytes(2048));
        paused.paused = true;
        failed.error = true;
        DownloadManager.addToDownloading(pending);
        DownloadManager.addToDownloading(paused);
        DownloadManager.addToDownloading(failed);
        View tab = tab(downloads(0), Fragments.progress_fragment.class);
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        assertEquals("2 KB", text(row(list, 0), R.id.status));
        assertEquals("2 KB  Paused", text(row(list, 1), R.id.status));
        assertEquals("2 KB  error", text(row(list, 2), R.id.status));
        // The start button shows while items are queued, and the empty view hides.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.download).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.empty).getVisibility());

        Video slow = slowDownload();
        DownloadInstance running = service.dnInstance;
        tab.findViewById(R.id.download).performClick();
        // Pressing start while a download runs must keep the same instance rather than start a
        // second.
        assertSame(running, service.dnInstance);
        list = tab.findViewById(R.id.recyclerView);
        ImageView action = row(list, 0).findViewById(R.id.action);
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(action.getDrawable()).getCreatedFromResId());
        assertEquals("2 KB  Pending", text(row(list, 1), R.id.status));
        assertEquals("2 KB  Paused", text(row(list, 2), R.id.status));
        // The failed row now shows "Error" alone, unlike the "2 KB  error" text shown before any
        // download ran.
        assertEquals("Error", text(row(list, 3), R.id.status));
        action.performClick();
        waitFor(() -> service.dnInstance == null);
        assertTrue(slow.paused);

        // Closing the paused running row drops its link from the saved queue file and leaves the
        // three earlier videos.
        row(tab.findViewById(R.id.recyclerView), 0).findViewById(R.id.close).performClick();
        assertFalse(DownloadManager.readFile("downloading.txt").contains(slow.link));
        assertEquals(3, DownloadManager.getDownloading().size());
        tab.findViewById(R.id.download).performClick();
        assertSame(pending, service.dnInstance.video);
        waitFor(() -> downloaded(pending) && service.dnInstance == null);
        // Row 1 is failed now that pending has left the queue, so its action retries it.
        row(tab.findViewById(R.id.recyclerView), 1).findViewById(R.id.action).performClick();
        waitFor(() -> downloaded(failed) && service.dnInstance == null);
        row(tab.findViewById(R.id.recyclerView), 0).findViewById(R.id.action).performClick();
        waitFor(() -> downloaded(paused) && service.dnInstance == null);
        // With the queue empty, the empty view shows and the start button hides.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.download).getVisibility());
    }

    /**
     * Closing row 0 twice removes a then b. After the service is destroyed, pressing start and
     * closing the screen must not download c.
     */
    @Test
    public void downloadingTabClosesTheTappedRowsAndOutlivesTheService() {
        Video a = video("a", bytes(10)), b = video("b", bytes(10)), c = video("c", bytes(10));
        DownloadManager.addToDownloading(a);
        DownloadManager.addToDownloading(b);
        DownloadManager.addToDownloading(c);
        ActivityController<DownloadsActivity> screen = Robolectric.buildActivity(DownloadsActivity.class).setup();
        RecyclerView list = tab(screen.get(), Fragments.progress_fragment.class).findViewById(R.id.recyclerView);
        // After each close the list shifts up, so row 0 is the next video.
        row(list, 0).findViewById(R.id.close).performClick();
        row(list, 0).findViewById(R.id.close).performClick();
        assertEquals(Arrays.asList(c), DownloadManager.getDownloading());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(c.name, text(row(list, 0), R.id.title));

        service.onDestroy();
        tab(screen.get(), Fragments.progress_fragment.class).findViewById(R.id.download).performClick();
        screen.destroy();
        assertFalse(downloaded(c));
    }

    /**
     * Tapping the row plays the file, and share sends a content URI under the "com.minezo"
     * authority through a chooser. The menu opens the site over https, and delete removes both the
     * file and its saved entry.
     */
    @Test
    public void downloadedTabPlaysSharesOpensAndDeletes() throws Exception {
        // As on a device, the public folders lie in the external storage that FileProvider's external-path names.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        folder.mkdirs();
        File file = new File(folder, "done.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[3072]);
        }
        Video done = new Video("3072", "mp4", "http://x/done.mp4", "done", "", "example.com", false, file.getPath());
        DownloadManager.addToDownloads(done, 0);
        DownloadsActivity activity = downloads(1);
        View tab = tab(activity, Fragments.downloaded_fragment.class);
        View row = row(tab.findViewById(R.id.recyclerView), 0);
        assertEquals(done.name, text(row, R.id.title));
        assertEquals("example.com", text(row, R.id.website));
        // 3072 bytes show as "3 KB", which is 3072 / 1024.
        assertEquals("3 KB", text(row, R.id.status));

        row.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(videoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getPath(), play.getStringExtra("file"));
        row.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The stream extra sits inside the wrapped intent that the chooser carries in
        // EXTRA_INTENT.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.minezo", stream.getAuthority());

        row.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.openWebsite));
        // The site intent is started from the application rather than the activity, so it is read
        // from the application's shadow.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com", view.getDataString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.Delete));
        assertFalse(file.exists());
        assertFalse(DownloadManager.readFile("downloads.txt").contains(done.link));
        assertEquals(0, ((RecyclerView) tab.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /**
     * The finished tab starts empty and must show the row once the service completes a download,
     * without the screen being reopened.
     */
    @Test
    public void downloadedTabShowsEmptyThenAFinishedDownload() {
        View tab = tab(downloads(1), Fragments.downloaded_fragment.class);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty).getVisibility());
        Video v = video("fresh", bytes(1000));
        service.download(v);
        waitFor(() -> tab.findViewById(R.id.empty).getVisibility() == View.GONE);
        assertEquals(v.name, text(row(tab.findViewById(R.id.recyclerView), 0), R.id.title));
    }

    @Test
    public void playerPlaysTheGivenFile() {
        // The "file" extra must reach the VideoView unchanged as its path.
        videoPlayer player = Robolectric.buildActivity(videoPlayer.class, new Intent().putExtra("file", "/sdcard/a.mp4")).setup().get();
        VideoView view = player.findViewById(R.id.videoView);
        assertEquals("/sdcard/a.mp4", shadowOf(view).getVideoPath());
    }

    /**
     * LoadPref parses an int and gives 0 for a non-number or a missing key, while LoadPrefString
     * gives "" for a missing key.
     */
    @Test
    public void preferencesKeepValuesAndDefaultToZeroOrEmpty() {
        prefloader.SavePref("count", "42");
        prefloader.SavePref("word", "hello");
        assertEquals(42, prefloader.LoadPref("count"));
        assertEquals("hello", prefloader.LoadPrefString("word"));
        assertEquals(0, prefloader.LoadPref("word"));
        assertEquals(0, prefloader.LoadPref("missing"));
        assertEquals("", prefloader.LoadPrefString("missing"));
    }
}
