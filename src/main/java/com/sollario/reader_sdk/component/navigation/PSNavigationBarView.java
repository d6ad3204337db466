/*
 * Renders a configurable header or footer bar and keeps its item states in step with reader
 * actions. setup turns the config's left, middle and right item lists into NavigationItems,
 * seeding each item's state from per-area SparseArrays (index in area to ITEM_STATE). redraw
 * rebuilds every area's views from those items. Taps go through onItemClicked to the action
 * manager as a new Action; incoming actions arrive through handleAction and setState, which write
 * changes into the same arrays and redraw. The host drives onCreate, onResume, onPause and
 * onDestroy to register, enable, disable and remove the bar as an action observer.
 */
package com.sollario.reader_sdk.component.navigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.IActionListener;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.navigation.NavigationItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A header or footer bar built from a PSConfigNavigationBar: its items in a left, middle and right
 * area. Tapping an item sends the action of the item's current state to the reader through the
 * action manager; the reader's actions (page changed, bookmark added...) move the items between
 * their states (e.g. bookmark shown active, previous page inactive on the first page). The states
 * live in the arrays handed over by updateLeftStates & co. (the config manager's EditionState).
 */
public class PSNavigationBarView extends FrameLayout implements IActionListener {

    private static final String TAG = "PS_" + PSNavigationBarView.class.getSimpleName();

    /**
     * Only reported to callers through getLifeCycleState. onResume leaves it unchanged, so a
     * resumed bar still reads PAUSED until it is shown, hidden or set.
     */
    public enum NavBar_LifeCycle {
        CREATED,
        LOADED,
        SHOWN,
        HIDDEN,
        PAUSED,
        DESTROYED
    }

    /** Reader actions whose items share one state, by the page-changed parameter carrying it. */
    private static final Object[][] STATE_GROUPS = {
            {Action.ActionParam.IS_BOOKMARKED_STATE, Action.ActionName.ADD_BOOKMARK, Action.ActionName.REMOVE_BOOKMARK},
            {Action.ActionParam.IS_DOWNLOADED_STATE, Action.ActionName.DOWNLOAD_PAGE, Action.ActionName.DELETE_PAGE},
            {Action.ActionParam.IS_FIRSTPAGE_STATE, Action.ActionName.OPEN_PREVIOUS_PAGE, Action.ActionName.OPEN_FIRST_PAGE},
            {Action.ActionParam.IS_LASTPAGE_STATE, Action.ActionName.OPEN_NEXT_PAGE, Action.ActionName.OPEN_FINAL_PAGE},
    };

    private NavBar_LifeCycle mLifeCycleState;
    /**
     * Gates only the redraw in updateStates; setState redraws whether or not this is set.
     */
    private boolean mLoaded;
    private PSConfigNavigationBar mConfig;
    private String mAssetKey;
    /**
     * Area 0 is left, 1 middle and 2 right; each array maps an item's index in its area to its
     * state. updateStates stores the caller's array itself, so later setState writes land in that
     * caller-held array.
     */
    private final List<SparseArray<PSConfigItemState.ITEM_STATE>> mStates =
            new ArrayList<>(Arrays.asList(new SparseArray<>(), new SparseArray<>(), new SparseArray<>()));
    /**
     * The outer list is fixed at three areas by Arrays.asList; setup only clears and refills the
     * inner lists.
     */
    private final List<List<NavigationItem>> mItems =
            Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    public PSNavigationBarView(Context context) {
        super(context);
        init(context);
    }

    public PSNavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PSNavigationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Skips inflation in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode()) {
            inflate(context, R.layout.ps_navigation_bar, this);
        }
    }

    //////////////////////////
    // LIFECYCLE

    public void onCreate() {
        mLifeCycleState = NavBar_LifeCycle.CREATED;
        // All four lifecycle methods skip the action manager while ReaderManager has no instance.
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().getActionManager().addObserver(this);
        }
    }

    public void onResume() {
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().getActionManager().enableObserver(this);
        }
    }

    public void onPause() {
        mLifeCycleState = NavBar_LifeCycle.PAUSED;
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().getActionManager().disableObserver(this);
        }
    }

    public void onDestroy() {
        mLifeCycleState = NavBar_LifeCycle.DESTROYED;
        if (ReaderManager.getInstance() != null) {
            ReaderManager.getInstance().getActionManager().removeObserver(this);
        }
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    public NavBar_LifeCycle getLifeCycleState() {
        return mLifeCycleState;
    }

    public void setLifeCycleState(NavBar_LifeCycle state) {
        mLifeCycleState = state;
    }

    //////////////////////////
    // STATES

    public void updateLeftStates(SparseArray<PSConfigItemState.ITEM_STATE> states) {
        updateStates(0, states);
    }

    public void updateMiddleStates(SparseArray<PSConfigItemState.ITEM_STATE> states) {
        updateStates(1, states);
    }

    public void updateRightStates(SparseArray<PSConfigItemState.ITEM_STATE> states) {
        updateStates(2, states);
    }

    /**
     * A null array is ignored and the previous one is kept. Items beyond what the array holds read
     * DEFAULT: e.g. {0: ACTIVE} over three items gives ACTIVE, DEFAULT, DEFAULT.
     */
    private void updateStates(int area, SparseArray<PSConfigItemState.ITEM_STATE> states) {
        if (states != null) {
            mStates.set(area, states);
            List<NavigationItem> items = mItems.get(area);
            for (int i = 0; i < items.size(); i++) {
                items.get(i).state = states.get(i, PSConfigItemState.ITEM_STATE.DEFAULT);
            }
            // While the bar is not loaded, only the item fields change; the next redraw (e.g. in
            // setup) shows them.
            if (mLoaded) {
                redraw();
            }
        }
    }

    //////////////////////////
    // SETUP

    /**
     * Builds the bar's items from config. Icons are read from the app's assets under assetKey
     * ("navBarAssets/ICON"); an item with no icon shows its label. Tabs are not drawn by the bar:
     * a tabbed screen keeps its TabLayout beside it.
     */
    public void setup(Activity activity, PSConfigNavigationBar config, String assetKey, boolean hideWhileUpdating,
                      boolean usesTabs, LoadingCallback callback) {
        // Any throwable, including a null config.items or an unparsable color, ends in
        // callback.failed instead of propagating.
        try {
            mConfig = config;
            mAssetKey = assetKey;
            // Nothing in setup makes the bar visible again; showToolbar does.
            if (hideWhileUpdating) {
                setVisibility(View.INVISIBLE);
            }
            // A color of 0 leaves the current background, so a config cannot request full
            // transparency this way.
            if (config.settings != null && config.settings.backgroundColor != 0) {
                setBackgroundColor(config.settings.backgroundColor);
            }
            findViewById(R.id.toolbar_itemsContainer).setVisibility(View.VISIBLE);
            List<List<PSConfigItem>> areas = Arrays.<List<PSConfigItem>>asList(config.items.left, config.items.middle, config.items.right);
            for (int area = 0; area < 3; area++) {
                List<NavigationItem> items = mItems.get(area);
                items.clear();
                if (areas.get(area) != null) {
                    for (int i = 0; i < areas.get(area).size(); i++) {
                        NavigationItem item = new NavigationItem(areas.get(area).get(i));
                        // States handed over before setup (updateLeftStates & co.) are applied
                        // here; indexes missing from the array default.
                        item.state = mStates.get(area).get(i, PSConfigItemState.ITEM_STATE.DEFAULT);
                        items.add(item);
                    }
                }
            }
            redraw();
            mLoaded = true;
            mLifeCycleState = NavBar_LifeCycle.LOADED;
            if (callback != null) {
                // Always reports updated as true, since each setup rebuilds every item.
                callback.loaded(true);
            }
        } catch (Throwable t) {
            if (callback != null) {
                callback.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, t));
            }
        }
    }

    /**
     * Rebuilds all views of all three areas on each call, so a state change to one item recreates
     * every item view.
     */
    private void redraw() {
        int[] areaIds = {R.id.toolbar_left, R.id.toolbar_middle, R.id.toolbar_right};
        for (int area = 0; area < 3; area++) {
            LinearLayout areaView = findViewById(areaIds[area]);
            areaView.removeAllViews();
            for (NavigationItem item : mItems.get(area)) {
                areaView.addView(createItemView(item));
            }
        }
    }

    private View createItemView(final NavigationItem item) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelOffset(R.dimen.navbar_item_padding);
        view.setPadding(padding, 0, padding, 0);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // With no current state, the view stays blank but still gets its enabled flag and click
        // listener.
        PSConfigItemState state = item.getCurrentState();
        if (state != null) {
            Drawable icon = loadIcon(state);
            // With an icon, the label becomes the content description only; without one, the label
            // is shown as text.
            if (icon != null) {
                view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                view.setContentDescription(state.label);
            } else {
                view.setText(state.label);
            }
            if (!TextUtils.isEmpty(state.textColor)) {
                // Color.parseColor throws IllegalArgumentException on an unparsable string, which
                // setup and handleAction catch.
                view.setTextColor(Color.parseColor(state.textColor));
            }
        }
        // Disabling INACTIVE items blocks their taps; onItemClicked checks the state again for
        // direct calls.
        view.setEnabled(item.state != PSConfigItemState.ITEM_STATE.INACTIVE);
        view.setTag(item);
        view.setOnClickListener(v -> onItemClicked(item));
        return view;
    }

    private Drawable loadIcon(PSConfigItemState state) {
        if (TextUtils.isEmpty(state.icon)) {
            return null;
        }
        // e.g. assetKey "navBarAssets" and icon "back.png" open "navBarAssets/back.png".
        // try-with-resources closes the stream once the bitmap is decoded.
        try (InputStream in = getContext().getAssets().open(mAssetKey + "/" + state.icon)) {
            Drawable icon = new BitmapDrawable(getResources(), in);
            if (!TextUtils.isEmpty(state.tintColor)) {
                icon.setTint(Color.parseColor(state.tintColor));
            }
            return icon;
        } catch (Throwable t) {
            // A missing asset, an undecodable file or a bad tint color all give null, so the item
            // falls back to its text label.
            return null;
        }
    }

    /** Sends the action of the item's current state; an inactive item sends nothing. */
    protected void onItemClicked(NavigationItem item) {
        try {
            PSConfigItemState state = item.getCurrentState();
            if (item.state == PSConfigItemState.ITEM_STATE.INACTIVE || state == null || state.action == null
                    || TextUtils.isEmpty(state.action.name)) {
                return;
            }
            // valueOf throws IllegalArgumentException for a name that is not an ActionName; the
            // catch reports it rather than throwing.
            Action action = new Action(Action.ActionName.valueOf(state.action.name), TAG);
            String value = state.action.value;
            // Only OPEN_URI, OPEN_EMAIL and GOTOPAGE use the value; other actions ignore it.
            // GOTOPAGE parses it as an int, e.g. "12" gives PAGE_NUM 12, and a non-number is
            // reported as an error.
            if (value != null) {
                switch (action.getName()) {
                    case OPEN_URI:
                        action.addParam(Action.ActionParam.URI, value);
                        break;
                    case OPEN_EMAIL:
                        action.addParam(Action.ActionParam.EMAIL, value);
                        break;
                    case GOTOPAGE:
                        action.addParam(Action.ActionParam.PAGE_NUM, Integer.parseInt(value));
                        break;
                    default:
                        break;
                }
            }
            ReaderManager.getInstance().getActionManager().notify(action);
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            // A click has no caller to return errors to, so they go to ReaderManager.reportError.
            ReaderManager.reportError(exception);
        }
    }

    //////////////////////////
    // ACTIONS

    @Override
    public boolean handleAction(Action action) {
        try {
            // Every branch returns false, including the error path below.
            switch (action.getName()) {
                // Each group's parameter, if present and an ITEM_STATE, sets that group's items.
                // e.g. IS_FIRSTPAGE_STATE INACTIVE disables every item that sends
                // OPEN_PREVIOUS_PAGE or OPEN_FIRST_PAGE.
                case PAGE_CHANGED:
                    for (Object[] group : STATE_GROUPS) {
                        Object state = action.getParam((Action.ActionParam) group[0]);
                        if (state instanceof PSConfigItemState.ITEM_STATE) {
                            setState((PSConfigItemState.ITEM_STATE) state, group);
                        }
                    }
                    return false;
                case BOOKMARK_ADDED:
                case BOOKMARK_REMOVED:
                    // Bookmark events toggle the bookmark group, STATE_GROUPS[0], between ACTIVE
                    // and DEFAULT.
                    setState(action.getName() == Action.ActionName.BOOKMARK_ADDED ? PSConfigItemState.ITEM_STATE.ACTIVE
                            : PSConfigItemState.ITEM_STATE.DEFAULT, STATE_GROUPS[0]);
                    return false;
                case PAGE_SAVED:
                case PAGE_DELETED:
                    // Save and delete do the same for the download group, STATE_GROUPS[1].
                    setState(action.getName() == Action.ActionName.PAGE_SAVED ? PSConfigItemState.ITEM_STATE.ACTIVE
                            : PSConfigItemState.ITEM_STATE.DEFAULT, STATE_GROUPS[1]);
                    return false;
                default:
                    return false;
            }
        } catch (Throwable t) {
            ContentException exception = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            exception.setInternalException(t);
            ReaderManager.reportError(exception);
        }
        return false;
    }

    /** Puts every item whose states send one of the group's actions into state. */
    private void setState(PSConfigItemState.ITEM_STATE state, Object[] group) {
        boolean changed = false;
        for (int area = 0; area < 3; area++) {
            List<NavigationItem> items = mItems.get(area);
            for (int i = 0; i < items.size(); i++) {
                NavigationItem item = items.get(i);
                // An item matches if any of its states, not only the current one, sends one of the
                // group's actions. Items already in the target state are skipped.
                if (sendsAny(item.config, group) && item.state != state) {
                    item.state = state;
                    // Also writes into the area's array, so the new state survives the next setup
                    // and is seen by whoever passed that array to updateStates.
                    mStates.get(area).put(i, state);
                    changed = true;
                }
            }
        }
        // Redraws only on a real change, and regardless of mLoaded.
        if (changed) {
            redraw();
        }
    }

    private static boolean sendsAny(PSConfigItem item, Object[] group) {
        for (PSConfigItemState itemState : item.getStates().values()) {
            if (itemState.action != null && itemState.action.name != null) {
                // Starts at 1 because element 0 of a group is the ActionParam. Names are compared
                // as strings against the enum's name().
                for (int i = 1; i < group.length; i++) {
                    if (itemState.action.name.equals(((Action.ActionName) group[i]).name())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //////////////////////////
    // VISIBILITY

    public void showToolbar() {
        // Only visibility and the lifecycle state change here; the observer registration is left
        // as it is.
        setVisibility(View.VISIBLE);
        mLifeCycleState = NavBar_LifeCycle.SHOWN;
    }

    /** In overlay mode the bar floats over the content and only goes invisible; else it gives its room back. */
    public void hideToolbar(boolean overlay) {
        setVisibility(overlay ? View.INVISIBLE : View.GONE);
        mLifeCycleState = NavBar_LifeCycle.HIDDEN;
    }
}
