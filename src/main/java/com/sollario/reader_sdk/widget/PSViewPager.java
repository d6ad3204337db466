package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the SDK's tabbed screens (TabbedFragmentsActivity, R.id.viewPager).
 */
public class PSViewPager extends ViewPager {

    public PSViewPager(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructor is the one layout inflation calls.
     */
    public PSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
