/*
 * Adds a tab layout to the custom toolbar activity and forwards its selection and unselection
 * events to two abstract methods; reselection is ignored. The tab listener is attached before the
 * parent's view setup runs. The header is always set up in tab mode, with its bar setup deferred
 * until the bar's first layout.
 */
package com.sollario.reader_sdk.activity;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;

public abstract class TabbedToolbarActivity extends CustomToolbarActivity {

    private static final String TAG = "PS_" + TabbedToolbarActivity.class.getSimpleName();

    protected TabLayout mTabLayout;

    /**
     * Forwards the tab layout's selection events to onTabSelected and onTabUnselected,
     * then sets up the rest of the views.
     */
    @Override
    public void setupViews() {
        try {
            mTabLayout = findViewById(R.id.tabLayout);
            if(mTabLayout != null) {
                mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        try {
                            TabbedToolbarActivity.this.onTabSelected(tab);
                        } catch (Throwable t) {
                            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        try {
                            TabbedToolbarActivity.this.onTabUnselected(tab);
                        } catch (Throwable t) {
                            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                        }
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
        // Runs after the tab layout has been found, so a subclass's setupViews that calls super
        // first already sees mTabLayout set.
        super.setupViews();
    }

    /**
     * Unlike the parent, this passes usesTabs and overrideTabLayout as true and hideWhileUpdating
     * as false, so the bar's setup waits for its first layout. Without a config, the header is
     * hidden in non-overlay mode.
     */
    @Override
    protected void setupHeader() {
        try {
            if(mNavigationBar == null) {
                mNavigationBar = findViewById(R.id.navigationBar);
            }
            PSConfigNavigationBar config = getConfigNavBar();
            if (config != null) {
                setupNavBar(config, false, true, true);
            } else {
                mNavigationBar.setLoaded(true);
                hideNavBar(false);
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Only this two-argument form colors the tabs, because setupHeader's four-argument call does
     * not pass through it. The color is applied as it is, including 0.
     */
    @Override
    public void setupNavBar(PSConfigNavigationBar config, boolean overrideTabLayout) {
        super.setupNavBar(config, overrideTabLayout);
        if (config != null) {
            try {
                if(mTabLayout != null && config.settings != null) {
                    mTabLayout.setBackgroundColor(config.settings.backgroundColor);
                }
            } catch (Throwable t) {
                onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
            }
        }
    }

    public abstract void onTabSelected(TabLayout.Tab tab);

    public abstract void onTabUnselected(TabLayout.Tab tab);

    @Override
    public void setupNavBarToggle(PSConfigNavigationBar config) {

    }
}
