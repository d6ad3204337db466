/*
 * A RelativeLayout that inflates the menu layout into itself when built and later holds the menu
 * helper, that helper's config and a loading callback given through setup. Its loaded flag is
 * reset by setup and otherwise changes only through setLoaded.
 */
package com.sollario.reader_sdk.component.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.navigation.NavigationItem;

import java.util.List;

/**
 * View that hosts the menu layout.
 */
public class PSMenuView extends RelativeLayout implements IMenuContentView {
    private static final String TAG = "PS_" + PSMenuView.class.getSimpleName();
    private boolean mLoaded;

    private PSMenuHelper mMenuHelper;
    private PSConfigMenu mConfig;
    private LoadingCallback mLoadingCallback;

    public PSMenuView(Context context) {
        super(context);
        init(context);
    }

    public PSMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PSMenuHelper getMenuHelper(){return mMenuHelper;}

    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    /**
     * Returns null, so callers of this interface method must handle a null list.
     */
    @Override
    public List<NavigationItem> getItemsList() {
        return null;
    }

    @Override
    public void setItemsList(List<NavigationItem> items) {

    }

    /**
     * menuHelper must be non-null. The config is read once here, so a later updateConfig on the
     * helper does not change mConfig.
     */
    public void setup(PSMenuHelper menuHelper, LoadingCallback callback) {
        mLoaded = false;
        mMenuHelper = menuHelper;
        mConfig = mMenuHelper.getConfig();
        mLoadingCallback = callback;
    }
    private void init(Context context) {
        try {
            // In the layout editor's edit mode nothing is inflated, so the view shows empty there.
            if (!isInEditMode())
                inflate(context, R.layout.menu_layout, this);
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }
}
