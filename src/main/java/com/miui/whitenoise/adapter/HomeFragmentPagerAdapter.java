/*
 * Feeds a ViewPager a fixed array of fragments. instantiateItem collects each fragment not yet
 * added into one pending transaction. The pager calls finishUpdate after each round of instantiate
 * calls, and it commits that transaction and runs it at once so the fragment views exist when
 * pages are matched. destroyItem does nothing, so a fragment is never removed once added.
 */
package com.miui.whitenoise.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of fixed fragments: each is added to the pager's container once and stays attached.
 */
public class HomeFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private final Fragment[] mFragments;
    private FragmentTransaction mTransaction;

    public HomeFragmentPagerAdapter(FragmentManager fragmentManager, Fragment... fragments) {
        mFragmentManager = fragmentManager;
        mFragments = fragments;
    }

    public Fragment getItem(int position) {
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        if (!fragment.isAdded()) {
            // One transaction gathers all the adds of an update pass; it is created lazily here
            // and cleared in finishUpdate.
            if (mTransaction == null) {
                mTransaction = mFragmentManager.beginTransaction();
            }
            // The tag depends on the position, e.g. page:1 for the second fragment; the isAdded
            // check keeps the same fragment from being added twice.
            mTransaction.add(container.getId(), fragment, "page:" + position);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The fragments stay attached, so each tab keeps its state.
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            // Runs the commit now rather than later, so getView in isViewFromObject already
            // returns the fragment's view when the pager matches views to pages.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only once its fragment's view has been created.
        return ((Fragment) object).getView() == view;
    }
}
