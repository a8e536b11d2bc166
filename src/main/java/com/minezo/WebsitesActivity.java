/*
 * Starts the download service, then gives each site button a listener that opens MainActivity with
 * that site's address in the "website" extra.
 */
package com.minezo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: one button per site, each opening the browser on that site.
 */
public class WebsitesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.websites_activity);
        startService(new Intent(this, DownloadService.class));

        // The two arrays are paired by index, so both must keep the same order, and websites must
        // be at least as long as buttons or the loop throws ArrayIndexOutOfBoundsException.
        int[] buttons = {R.id.facebook, R.id.instagram, R.id.vimeo, R.id.dailymotion, R.id.twitter, R.id.metacafe, R.id.myspace};
        String[] websites = {"https://m.facebook.com", "https://www.instagram.com", "https://vimeo.com", "https://www.dailymotion.com",
                "https://mobile.twitter.com", "https://www.metacafe.com", "https://myspace.com"};
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a final local because the anonymous listener can only capture
            // effectively final values, so each click sends its own site.
            final String website = websites[i];
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(WebsitesActivity.this, MainActivity.class);
                    intent.putExtra("website", website);
                    startActivity(intent);
                }
            });
        }
    }
}
