/*
 * Drives a custom header bar and footer bar for reader activities, and falls back to the base
 * toolbar when a bar view or the config is missing. setupToolbar runs setupHeader and then
 * setupFooter. Each finds its bar view, reads its bar config from the reader's config manager, and
 * then either hides the bar or hands it to setupNavBar or setupFooterNavBar. Those prepare edition
 * states and, when asked, wait for the bar's first layout before posting the bar's setup on the UI
 * handler; the setup's loading callback then shows the bars and calls the subclass hooks.
 * Lifecycle calls are forwarded to both bars, and almost every step catches Throwable and sends it
 * to onContentException.
 */
package com.sollario.reader_sdk.activity;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.config.EditionState;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.navigation.PSNavigationBarView;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Subclasses can override three empty hooks: onNavBarLoaded, checkForAutoHideNavBars and
 * setupNavBarToggle. The bar loading callbacks and setupNavBar call them.
 */
public abstract class CustomToolbarActivity extends BaseToolbarActivity {

    /**
     * The "PS_" prefix plus the class's simple name is the source tag for every ContentException
     * built in this class.
     */
    static final String TAG = "PS_" + CustomToolbarActivity.class.getSimpleName();
    /**
     * Copied from ReaderManager's static listener in setupComponents and cleared in onDestroy, so
     * bar load failures are forwarded only while it is set.
     */
    public ReaderLoadListener mLoadListener;

    public PSNavigationBarView mNavigationBar;
    protected PSNavigationBarView mFooterNavBar;

    /**
     * Starts true. A finished bar load shows the bars only while this is true, so setting it to
     * false keeps them hidden when a later setup completes.
     */
    protected boolean mNavBarsAreVisible = true;
    /**
     * Set in setupComponents from the platform's long animation time, which is in milliseconds.
     */
    protected int mDuration;
    /**
     * setupComponents creates mFooterHandler. This class never assigns mAutoVisibilityHandler, and
     * onDestroy clears its pending messages only when it is non-null.
     */
    protected Handler mFooterHandler, mAutoVisibilityHandler;



    /**
     * Releases both bars and drops the load listener before the base teardown. super.onDestroy
     * sits outside the try, so a failure here is reported but never skips it.
     */
    @Override
    protected void onDestroy() {
        try {
            if(mNavigationBar != null) {
                mNavigationBar.onDestroy();
            }
            if(mFooterNavBar != null) {
                mFooterNavBar.onDestroy();
            }
            if(mAutoVisibilityHandler != null) {
                mAutoVisibilityHandler.removeCallbacksAndMessages(null);
            }
            mLoadListener = null;
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
        super.onDestroy();
    }

    /**
     * Pauses the header and footer bars before the base class pauses; a bar that has not been
     * found yet is skipped.
     */
    @Override
    protected void onPause() {
        try {
            if(mNavigationBar != null) {
                mNavigationBar.onPause();
            }
            if(mFooterNavBar != null) {
                mFooterNavBar.onPause();
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
        super.onPause();
    }

    /**
     * Runs the base resume work first and then resumes both bars, which is the reverse of the
     * order used in onPause.
     */
    @Override
    protected void doPostOnResume(boolean active) {
        super.doPostOnResume(active);
        try {
            if(mNavigationBar != null) {
                mNavigationBar.onResume();
            }
            if(mFooterNavBar != null) {
                mFooterNavBar.onResume();
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Any throwable from the lookup is reported through ReaderManager.reportError instead of
     * onContentException, and the method returns null, so callers treat a failing lookup the same
     * as a missing config.
     */
    public PSConfig getConfig() {
        try {
            return mReaderManager.getConfigManager().getConfig();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return null;
    }

    /**
     * Creates the footer handler before the base component setup, then picks up the static load
     * listener and the animation duration. A failure in those last two steps is reported without
     * undoing the handler.
     */
    @Override
    public void setupComponents() {
        mFooterHandler = new Handler();
        super.setupComponents();
        try {
            mLoadListener = ReaderManager.sReaderLoadListener;
            mDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Sets up the views and then applies the configured theme.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        try {
            // updateTheme skips the background while mContentView is null, which is why it runs
            // only after the base view setup.
            updateTheme();
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Header first, then footer. The base toolbar is set up as well only when getConfig returns
     * null, and that includes the case where the config lookup threw.
     */
    @Override
    public void setupToolbar() {
        try {
            setupHeader();
            setupFooter();
            //Fall back to the regular toolbar when there is no config
            if(getConfig()== null) {
                super.setupToolbar();
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Finds the header bar once and reuses it on later calls. With a config it calls setupNavBar
     * with hideWhileUpdating and overrideTabLayout both false, so no layout listener is added and
     * only the edition states and setupNavBarToggle are handled here. If the bar view is absent,
     * nothing is done.
     */
    protected void setupHeader() {
        try {
            if(mNavigationBar == null) {
                mNavigationBar = findViewById(R.id.navigationBar);
            }
            if (mNavigationBar != null) {
                mNavigationBar.onCreate();
                PSConfigNavigationBar config = getConfigNavBar();
                if (config != null) {
                    setupNavBar(config, false, false);
                } else {
                    // The bar is marked loaded even though no setup runs. The bar view itself
                    // stays in place, and only its item container is removed.
                    mNavigationBar.setLoaded(true);
                    //No config, so hide the bar's items
                    hideNavBarContent();
                }
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Same as setupHeader but for the footer. When there is no footer config the bar is hidden
     * using the reader's overlay mode, or not as an overlay when there is no config.
     */
    protected void setupFooter() {
        try {
            if(mFooterNavBar == null) {
                mFooterNavBar = findViewById(R.id.footerNavigationBar);
            }
            if (mFooterNavBar != null) {
                mFooterNavBar.onCreate();
                PSConfigNavigationBar footerConfig = getConfigFooterNavBar();
                if (footerConfig != null) {
                    // Goes through the two-argument overload, so the footer gets hideWhileUpdating
                    // true while the header gets false. overrideTabLayout is false in both cases,
                    // so only the footer's edition states are prepared here.
                    setupFooterNavBar(footerConfig, false);
                } else {
                    mFooterNavBar.setLoaded(true);
                    hideFooterNavBar(getConfig() != null && getConfig().getReader().getSettings().navbarOverlayMode);
                }
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Shorthand that hides the bar while it updates.
     */
    public void setupNavBar(PSConfigNavigationBar config, boolean overrideTabLayout) {
        setupNavBar(config, true, overrideTabLayout);
    }

    /**
     * Shorthand that sets the bar up without tabs.
     */
    public void setupNavBar(PSConfigNavigationBar config, boolean hideWhileUpdating, final boolean overrideTabLayout) {
        setupNavBar(config, hideWhileUpdating, false, overrideTabLayout);
    }

    /**
     * Checks the config, seeds the header's edition states and, when overrideTabLayout is true,
     * defers the bar's setup until the bar has a measured height and has been laid out. Each such
     * call adds a new layout listener. Each listener removes itself before posting, so it posts
     * its setup only once.
     */
    public void setupNavBar(final PSConfigNavigationBar config, final boolean hideWhileUpdating, final boolean usesTabs, boolean overrideTabLayout) {
        try {
            if(mNavigationBar == null) {
                mNavigationBar = findViewById(R.id.navigationBar);
            }
            // super.setupToolbar in this method calls the base class's version, not this class's
            // setupToolbar, so a missing bar view cannot loop back into setupHeader.
            if (mNavigationBar != null) {
                // If we have at least one valid item then load the Nav Bar
                if (config!= null && config.items != null && ((config.items.left != null && config.items.left.size() > 0) || (config.items.middle != null && config.items.middle.size() > 0) || (config.items.right != null && config.items.right.size() > 0))) {
                    // States are seeded from this config here, and the posted setup later reads
                    // them back with the header flag true.
                    mReaderManager.getConfigManager().getEditionState().setupNavBarStates(config);
                    if(overrideTabLayout) {
                        mNavigationBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    // Wait until the bar has been measured and laid out
                                    if (mNavigationBar == null || mNavigationBar.getMeasuredHeight() <= 0 || !mNavigationBar.isLaidOut()) {
                                        return;
                                    }
                                    // Removed before posting so later layout passes do not post
                                    // the setup again.
                                    mNavigationBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // Posted instead of run inside the layout callback, so the bar
                                    // setup happens on a later turn of the UI handler and not
                                    // during the layout pass.
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                EditionState states = mReaderManager.getConfigManager().getEditionState();
                                                // The states are pushed into the bar before setup is
                                                // called; the header reads them with true, the
                                                // footer with false.
                                                mNavigationBar.updateMiddleStates(states.getMiddleStates(true));
                                                mNavigationBar.updateLeftStates(states.getLeftStates(true));
                                                mNavigationBar.updateRightStates(states.getRightStates(true));
                                                mNavigationBar.setup(CustomToolbarActivity.this, config, "navBarAssets", hideWhileUpdating, usesTabs, new LoadingCallback() {
                                                    @Override
                                                    public void failed(ContentException e) {
                                                        try {
                                                            // mLoadListener is null after onDestroy, so a
                                                            // failure that arrives after teardown is dropped.
                                                            if(mLoadListener != null) {
                                                                mLoadListener.failed(e);
                                                            }
                                                        } catch (Throwable t) {
                                                            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                                        }
                                                    }
                                                    @Override
                                                    public void loaded(boolean redraw) {
                                                        try {
                                                            // The subclass hook runs on every load. The header
                                                            // and then the footer are shown, and the auto-hide
                                                            // hook is called, only while mNavBarsAreVisible is
                                                            // true.
                                                            onNavBarLoaded(redraw);
                                                            if (mNavBarsAreVisible) {
                                                                showNavBar();
                                                                showFooterNavBar();
                                                                checkForAutoHideNavBars();
                                                            }
                                                        } catch (Throwable t) {
                                                            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                                        }
                                                    }
                                                });
                                            } catch (Throwable t) {
                                                onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                            }
                                        }
                                    };
                                    mUiHandler.removeCallbacks(runnable);
                                    mUiHandler.post(runnable);
                                } catch (Throwable t) {
                                    onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                }
                            }
                        });
                    }
                    // Called for every config with at least one item, whether or not the deferred
                    // setup was registered.
                    setupNavBarToggle(config);
                } else {
                    // With a missing or empty config, the header is hidden using the reader's
                    // overlay mode setting.
                    hideNavBar(getConfig().getReader().getSettings().navbarOverlayMode);
                }
            } else {
                //Fall back to using normal toolbar
                super.setupToolbar();
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    protected void showNavBar() {
        try {
            if(mNavigationBar != null) {
                mNavigationBar.showToolbar();
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * overlay is passed straight to the bar. Callers pass either the reader's navbarOverlayMode
     * setting or false.
     */
    protected void hideNavBar(boolean overlay) {
        try {
            if(mNavigationBar != null) {
                mNavigationBar.hideToolbar(overlay);
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Hides only the item container inside the header and records the HIDDEN lifecycle state. If
     * the bar has no such container, neither happens.
     */
    protected void hideNavBarContent() {
        try {
            if(mNavigationBar != null) {
                View group = mNavigationBar.findViewById(R.id.toolbar_itemsContainer);
                if (group != null) {
                    group.setVisibility(View.GONE);
                    mNavigationBar.setLifeCycleState(PSNavigationBarView.NavBar_LifeCycle.HIDDEN);
                }
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Empty hook, called after a header or footer load while the bars are visible.
     */
    protected void checkForAutoHideNavBars() {

    }

    /**
     * Empty hook, called on every successful header or footer load with the bar's redraw flag.
     */
    public void onNavBarLoaded(boolean redraw) {

    }

    /**
     * Uses the same error handling as getConfig: a failure is reported and becomes null, which
     * setupHeader treats as having no header config.
     */
    protected PSConfigNavigationBar getConfigNavBar() {
        try {
            return mReaderManager.getConfigManager().getReaderNavBarConfig();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return null;
    }

    public void setupFooterNavBar(PSConfigNavigationBar config, boolean overrideTabLayout) {
        setupFooterNavBar(config, true, overrideTabLayout);
    }

    public void setupFooterNavBar(final PSConfigNavigationBar config, final boolean hideWhileUpdating, final boolean overrideTabLayout) {
        setupFooterNavBar(config, hideWhileUpdating, false, overrideTabLayout);
    }

    /**
     * Footer counterpart of the four-argument setupNavBar, with the same item check, layout wait
     * and posted setup. The differences are that states are seeded with setupNavBarStates(config,
     * false) and read with false, and no setupNavBarToggle call follows.
     */
    public void setupFooterNavBar(final PSConfigNavigationBar config, final boolean hideWhileUpdating, final boolean usesTabs, boolean overrideTabLayout) {
        try {
            if(mFooterNavBar == null) {
                mFooterNavBar = findViewById(R.id.footerNavigationBar);
            }
            if (mFooterNavBar != null) {
                // If we have at least one valid item then load the Nav Bar
                if (config != null && config.items != null && ((config.items.left != null && config.items.left.size() > 0) || (config.items.middle != null && config.items.middle.size() > 0) || (config.items.right != null && config.items.right.size() > 0))) {
                    mReaderManager.getConfigManager().getEditionState().setupNavBarStates(config, false);
                    if(overrideTabLayout) {
                        mFooterNavBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                try {
                                    // Wait until the bar has been measured and laid out
                                    if (mFooterNavBar.getMeasuredHeight() <= 0 || !mFooterNavBar.isLaidOut()) {
                                        return;
                                    }
                                    mFooterNavBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                EditionState states = mReaderManager.getConfigManager().getEditionState();
                                                mFooterNavBar.updateMiddleStates(states.getMiddleStates(false));
                                                mFooterNavBar.updateLeftStates(states.getLeftStates(false));
                                                mFooterNavBar.updateRightStates(states.getRightStates(false));
                                                mFooterNavBar.setup(CustomToolbarActivity.this, config, "navBarAssets", hideWhileUpdating, usesTabs, new LoadingCallback() {
                                                    @Override
                                                    public void failed(ContentException e) {
                                                        try {
                                                            if(mLoadListener != null) {
                                                                mLoadListener.failed(e);
                                                            }
                                                        } catch (Throwable t) {
                                                            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                                        }
                                                    }
                                                    @Override
                                                    public void loaded(boolean redraw) {
                                                        try {
                                                            onNavBarLoaded(redraw);
                                                            if (mNavBarsAreVisible) {
                                                                // Only the footer is shown here. A header load shows
                                                                // both bars.
                                                                showFooterNavBar();
                                                                checkForAutoHideNavBars();
                                                            }
                                                        } catch (Throwable t) {
                                                            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                                        }
                                                    }
                                                });
                                            } catch (Throwable t) {
                                                onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                            }
                                        }
                                    };
                                    mUiHandler.removeCallbacks(runnable);
                                    mUiHandler.post(runnable);
                                } catch (Throwable t) {
                                    onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
                                }
                            }
                        });
                    }
                } else {
                    // With a missing or empty config, the footer is hidden using the reader's
                    // overlay mode setting.
                    hideFooterNavBar(getConfig().getReader().getSettings().navbarOverlayMode);
                }
            } else {
                //Fall back to using normal toolbar
                super.setupToolbar();
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    protected void showFooterNavBar() {
        try {
            if(mFooterNavBar != null) {
                mFooterNavBar.showToolbar();
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    protected void hideFooterNavBar(boolean overlay) {
        try {
            if(mFooterNavBar != null) {
                mFooterNavBar.hideToolbar(overlay);
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Failures are reported and become null, and setupFooter hides the footer when it gets null.
     */
    protected PSConfigNavigationBar getConfigFooterNavBar() {
        try {
            return mReaderManager.getConfigManager().getReaderFooter();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return null;
    }

    /**
     * Generic reader view settings read by updateTheme. A failure is reported and null is
     * returned.
     */
    protected PSConfigGenericViewSettings getConfigSettings() {
        try {
            return mReaderManager.getConfigManager().getReaderSettings();
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return null;
    }

    /**
     * A backgroundColor of 0, which is also the value for fully transparent, counts as unset and
     * leaves the background as it is. getConfigSettings can be called up to three times here, and
     * each call goes back to the config manager.
     */
    protected void updateTheme() {
        try {
            if(getConfigSettings() != null && mContentView != null && getConfigSettings().backgroundColor != 0) {
                mContentView.setBackgroundColor(getConfigSettings().backgroundColor);
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }

    /**
     * Empty hook, called by setupNavBar for each header config that has at least one item.
     */
    public void setupNavBarToggle(PSConfigNavigationBar config) {

    }

    @Override
    protected boolean canBroadcastKillActivity() {
        return true;
    }
}
