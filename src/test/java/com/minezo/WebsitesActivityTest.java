/*
 * Checks the launch path from WebsitesActivity to MainActivity under Robolectric. Starting the
 * launcher starts DownloadService, tapping a site button starts MainActivity with the site address
 * in the "website" extra, and a MainActivity built from that same intent loads that address in its
 * WebView.
 */
package com.minezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebsitesActivityTest {

    @Test
    public void launcherOpensTheChosenSiteAndStartsTheService() {
        WebsitesActivity activity = Robolectric.buildActivity(WebsitesActivity.class).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());

        activity.findViewById(R.id.vimeo).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://vimeo.com", started.getStringExtra("website"));

        // Reusing the recorded intent ties the extra set by the launcher to what MainActivity
        // actually loads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("https://vimeo.com", shadowOf(webView).getLastLoadedUrl());
    }
}
