/*
 * Keeps two tab TextViews in a single-selection state and forwards tab clicks to a listener the
 * caller supplies. init must run before any other method, because it finds the tabs under the root
 * view and selects tab 0. A click turns the view's tag into a tab index, updates the selection and
 * then notifies the listener.
 */
package com.miui.whitenoise.view;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.miui.whitenoise.R;

public class TabIndicatorView implements View.OnClickListener {

    private int mCurrentItem;
    private View mRootView;
    private TextView[] mTabs;
    private View.OnClickListener mListener;

    public TabIndicatorView(View.OnClickListener listener) {
        mListener = listener;
    }

    public void init(View rootView){
        mRootView = rootView;
        mTabs = new TextView[2];
        mTabs[0] = (TextView) mRootView.findViewById(R.id.tab_recommend);
        mTabs[1] = (TextView) mRootView.findViewById(R.id.tab_selfdefine);

        for (TextView textView : mTabs) {
            textView.setOnClickListener(this);
        }

        mCurrentItem = 0;
        mTabs[mCurrentItem].setSelected(true);
    }

    public void setVisibility(int visibility) {
        mRootView.setVisibility(visibility);
    }

    public void startAnimation(Animation animation) {
        mRootView.setAnimation(animation);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void onItemSelected(int item) {
        // Clicking the current tab again changes nothing. Otherwise the old tab is cleared before
        // the new one is set, so exactly one tab stays selected.
        if (item != mCurrentItem) {
            mTabs[mCurrentItem].setSelected(false);
            mCurrentItem = item;
            mTabs[mCurrentItem].setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab's tag must read as the integer index 0 or 1; for example, a tag of "1" selects
        // the second tab.
        int item = Integer.valueOf(v.getTag().toString());
        onItemSelected(item);
        if (mListener != null) {
            mListener.onClick(v);
        }
    }
}
