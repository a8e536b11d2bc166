/*
 * Supplies a FragmentPagerAdapter's two pages: position 0 builds the queue fragment and every
 * other position builds the finished-downloads fragment, with the tab titles chosen by the same
 * test.
 */
package Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import Fragments.downloaded_fragment;
import Fragments.progress_fragment;

/**
 * The two tabs of the downloads screen: the queue, then the finished downloads.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return progress_fragment.newInstance();
        return downloaded_fragment.newInstance();
    }

    @Override
    public int getCount() {
        // Must stay 2, because getItem and getPageTitle only tell position 0 from the rest.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Downloading" : "Downloaded";
    }
}
