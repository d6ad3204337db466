/*
 * Hooks toolbar setup onto the base activity's setupViews, running it after the base views are set
 * up.
 */
package com.sollario.reader_sdk.activity;

import androidx.appcompat.widget.Toolbar;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * A screen with the plain toolbar (R.id.toolbar) as its action bar, set up with its views.
 */
public abstract class BaseToolbarActivity extends BaseActivity {

    static final String TAG = "PS_" + BaseToolbarActivity.class.getSimpleName();

    protected Toolbar mToolbar;

    @Override
    public void setupViews() {
        super.setupViews();
        setupToolbar();
    }

    /**
     * A layout without R.id.toolbar gets no action bar. Any throwable here is passed to
     * onContentException with the EXCEPTION reason instead of being thrown.
     */
    public void setupToolbar() {
        try {
            mToolbar = findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        } catch (Throwable t) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
        }
    }
}
