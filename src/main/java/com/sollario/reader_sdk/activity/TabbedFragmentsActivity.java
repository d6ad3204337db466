/*
 * Shows content as fragments in a view pager tied to the tab layout that the parent class finds.
 * setupViews runs the parent setup first, so the tab layout has already been looked up, and then
 * installs the adapter from getAdapter. updateItems later replaces the adapter's contents and
 * refreshes the pager.
 */
package com.sollario.reader_sdk.activity;

import android.util.Log;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BasePagerAdapter;
import com.sollario.reader_sdk.adapter.PSContentAdapter;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.widget.PSViewPager;

import java.util.List;

public abstract class TabbedFragmentsActivity extends TabbedToolbarActivity {

    private static final String TAG = "PS_" + TabbedFragmentsActivity.class.getSimpleName();

    protected PSViewPager mViewPager;
    protected BasePagerAdapter<IContent, List<IContent>> mAdapter;



    /**
     * Returns the adapter for the view pager; a PSContentAdapter by default.
     */
    public PSContentAdapter getAdapter() {
        // Each call builds a new adapter; setupViews calls it once and keeps the result in
        // mAdapter.
        return new PSContentAdapter(getSupportFragmentManager(), null);
    }


    @Override
    public void setupViews() {
        super.setupViews();
        try {
            mViewPager = findViewById(R.id.viewPager);
            mAdapter = getAdapter();
            if (mViewPager != null) {
                mViewPager.setAdapter(mAdapter);
                mTabLayout.setupWithViewPager(mViewPager);
            } else {
                Log.e(TAG, "You need to include a view pager in the layout to use this activity");
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }


    /**
     * Needs setupViews to have run first. Before that mAdapter is null, and the resulting
     * exception goes to onContentException.
     */
    public void updateItems(List<IContent> items) {
        try {
            mAdapter.setContents(items);
            mAdapter.notifyDataSetChanged();
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }
}
