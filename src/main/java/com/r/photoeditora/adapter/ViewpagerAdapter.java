package com.r.photoeditora.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * One page per fragment in the array, in array order. The array is kept as given, so the pages
 * are the same instances the caller created.
 */
public class ViewpagerAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments;

    public ViewpagerAdapter(FragmentManager fm, Fragment[] fragments) {
        // Only the page on screen is moved to RESUMED, so a page's onResume/onPause follow what
        // the user sees.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
