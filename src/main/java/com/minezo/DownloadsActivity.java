package com.minezo;

import Adapter.PagerAdapter;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

/**
 * The downloads screen: the queue and the finished downloads in two tabs, under a banner ad.
 */
public class DownloadsActivity extends AppCompatActivity {

    private AdView mAdView ;

    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.downloads_activity);

        //Set an adapter.
        pager = findViewById(R.id.pager);

        // The tab layout below reads its tabs from this adapter, so the adapter must be set before
        // setViewPager.
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {

            /**
             * Closes this screen when the home button is pressed.
             */
            @Override
            public void onClick(View v) {

                DownloadsActivity.this.finish();
            }
        });

        SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(pager);

        //Open the requested page, if any.
        try {
            Bundle extras = this.getIntent().getExtras();
            // Missing extras make extras null; the exception is swallowed, so the pager stays on
            // the first page.
            pager.setCurrentItem(extras.getInt("page", 0));
        }catch (Exception ignored) {

        }

        //Load the banner ad.
        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
