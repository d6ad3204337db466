/*
 * Builds and refreshes the reader's side menus: it attaches drawer views to a parent, builds each
 * menu's item list and binds or refreshes a MenuAdapter on a RecyclerView. The item list is the
 * configured menu items followed by the overflow items of the selected nav bar sections. Those
 * sections come from mNavBarItems, so updateNavBarExtras must be called before setupAdapter or
 * updateAdapter for overflow entries to appear. The state array is shared by every adapter built
 * here, and setupAdapter records the adapter it creates so updateStates can reach it. The working
 * methods catch any Throwable and report it through ReaderManager.reportError instead of
 * rethrowing.
 */
package com.sollario.reader_sdk.component.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.MenuAdapter;
import com.sollario.reader_sdk.component.listener.LoadingCallback;
import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigMenuSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBarItems;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class PSMenuHelper {
    private static final String TAG = PSMenuHelper.class.getSimpleName();
    /**
     * Picks which nav bar sections sortItems reads overflow items from: Left reads left, Right
     * reads right, MainRight reads middle and right, Middle reads middle, and All reads all three.
     */
    public enum TargetViewDirection{
        Left,
        Right,
        MainRight,
        Middle,
        All
    }

    /**
     * Recycler and drawer fields stay null until addViewWithGravity stores a side; a non-null
     * drawer makes later adds for that gravity return early.
     */
    public RecyclerView leftRecycler;
    public RecyclerView rightRecycler;
    public View leftDrawer;
    public View rightDrawer;

    private PSConfigMenu mConfig;
    public MenuAdapter mAdapter;
    /**
     * Each MenuAdapter built here gets this array; the single-argument constructor starts it
     * empty, while the two-argument one keeps the caller's array, so changes made through either
     * reference are seen by both.
     */
    private SparseArray<PSConfigItemState.ITEM_STATE> mStates;
    /**
     * Null until updateNavBarExtras is called; while null, sortItems returns null and getMenuItems
     * adds no overflow items or header.
     */
    private PSConfigNavigationBarItems mNavBarItems;
    public PSMenuHelper(PSConfigMenu cfg){
        mConfig = cfg;
        mStates = new SparseArray<>();
    }
    public PSMenuHelper(PSConfigMenu cfg,SparseArray<PSConfigItemState.ITEM_STATE> states){
        mConfig = cfg;
        mStates = states;
    }
    /**
     * Only Gravity.START and Gravity.END are stored as a side; any other gravity still configures
     * the recycler but is not stored. A view without an R.id.recyclerview_menu descendant is
     * neither configured nor added.
     */
    public void addViewWithGravity(ViewGroup parentView,View view,int gravity){
        try{
            if(gravity == Gravity.START && leftDrawer != null){
                //dont add twice
                return;
            }
            if(gravity == Gravity.END && rightDrawer != null){
                //dont add twice
                return;
            }
            //get rv
            RecyclerView rv = view.findViewById(R.id.recyclerview_menu);
            if(rv != null){
                // Any gravity other than START gets the right-side id.
                rv.setId(gravity == Gravity.START ? R.id.menu_recyclerview_left: R.id.menu_recyclerview_right);
                rv.setBackgroundColor(mConfig.settings.backgroundColor);
                rv.setLayoutManager(new LinearLayoutManager(parentView.getContext()));
                if(parentView instanceof DrawerLayout) {
                    // A width of -1 from getDrawerLayoutWidth matches MATCH_PARENT, so a phone in
                    // portrait gets a full-width drawer.
                    int width = getDrawerLayoutWidth(parentView.getContext());
                    DrawerLayout.LayoutParams navigationLayoutParams = new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT);
                    navigationLayoutParams.gravity = gravity;
                    view.setLayoutParams(navigationLayoutParams);
                }

                //store drawer and recycler for this side

                if (gravity == Gravity.START) {
                    leftDrawer = view;
                    leftRecycler = rv;
                } else if (gravity == Gravity.END) {
                    rightDrawer = view;
                    rightRecycler = rv;
                }

                // The view is added only if it is not the parent itself and has no parent yet, so
                // a drawer already inflated into the parent is not added a second time.
                if (parentView != view && view.getParent() == null) {
                    parentView.addView(view);
                }

            }
        } catch (Throwable e) {
            // The error is reported and not rethrown, so a failure partway can leave this side
            // stored without the view having been added.
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Builds a fresh adapter over the shared state array without storing it in mAdapter; returns
     * null if construction or setItems throws.
     */
    public MenuAdapter getAdapter(PSConfigMenuSettings settings, View.OnClickListener clickListener,
                                             ArrayList<PSConfigItem> items){
        try{
           MenuAdapter adapter =  new MenuAdapter(settings,mStates,clickListener);
            adapter.setItems(items);
            return adapter;
        }catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
            return null;
        }
    }
    public PSConfigMenu getConfig() {
        return mConfig;
    }

    public SparseArray<PSConfigItemState.ITEM_STATE> getStates() {
        return mStates;
    }

    /**
     * Returns a new list, and mainItems is left unchanged. Example: main [A, B], target Right,
     * right overflow items X and Y, with Y matching B by label and action name: the result is [A,
     * B, header, X]. The header is added whenever any overflow item exists, even if every one then
     * matches a main item. Returns null on any error.
     */
    public ArrayList<PSConfigItem> getMenuItems(List<PSConfigItem> mainItems, TargetViewDirection view){
        try
        {
            ArrayList<PSConfigItem> items = new ArrayList<>(mainItems);
            ArrayList<PSConfigItem> itemsLRNavBar = sortItems(mNavBarItems,view);
//add overflow items after the main items
            if(itemsLRNavBar != null && itemsLRNavBar.size() > 0) {
                //overflow header goes before the overflow items
                if(mConfig.settings.overflowHeader != null){
                    items.add(mConfig.settings.overflowHeader);
                }
                for (PSConfigItem psConfigItem : itemsLRNavBar) {
                    PSConfigItemState state = psConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT);
                    if(state != null) {
                        boolean foundMatchingMenuItem = false;
                        if (state.overflow) {

                            // Items includes the header and items added earlier in this loop, so a
                            // duplicate nav bar entry is added only once. An item lacking a
                            // default state, such as the header, matches nothing.
                            for (PSConfigItem item : items) {
                                PSConfigItemState subState = item.getState(PSConfigItemState.ITEM_STATE.DEFAULT);
                                // A match needs equal labels ignoring case and both actions
                                // non-null with names equal ignoring case. A nav bar item whose
                                // label is null throws here, and the outer catch then makes the
                                // whole method return null.
                                if (subState != null && (state.label.equalsIgnoreCase(subState.label)
                                        && state.action != null && subState.action != null && state.action.name.equalsIgnoreCase(subState.action.name))) {
                                    foundMatchingMenuItem = true;
                                    break;
                                }
                            }
                        } else
                            foundMatchingMenuItem = true;

                        if (!foundMatchingMenuItem) {
                            items.add(psConfigItem);
                        }
                    }
                }
            }
            return items;
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
            return null;
        }
    }
    /**
     * Only adapters extending BaseRecyclerViewAdapter are told they are destroyed; the adapter
     * stays attached to the recycler.
     */
    public void onDestroy(RecyclerView recyclerView){
        try{
            if(recyclerView != null && recyclerView.getAdapter() instanceof  BaseRecyclerViewAdapter) {
                ((BaseRecyclerViewAdapter) recyclerView.getAdapter()).onAdapterDestroyed();
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }
    /**
     * Does nothing, and never calls the callback, when the config has no items; the callback is
     * told loaded(false) only after the adapter is set.
     */
    public void setupAdapter(RecyclerView recyclerView, View.OnClickListener clickListener, int position, TargetViewDirection view, LoadingCallback callback){
        try{
            if(recyclerView != null){
                if(mConfig != null && mConfig.items != null && mConfig.items.items != null && mConfig.items.items.size() > 0){
                    //build items
                    ArrayList<PSConfigItem> menuItems = new ArrayList<>(mConfig.items.items);
                    menuItems  = getMenuItems(menuItems,view);
                    // mAdapter is replaced on every call, so with two recyclers only the one set
                    // up last receives updateStates.
                    MenuAdapter adapter = mAdapter = getAdapter(mConfig.settings,clickListener, menuItems);
                    recyclerView.setAdapter(adapter);
                    if(callback != null) callback.loaded(false);
                }
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    /**
     * Does nothing until setupAdapter has stored an adapter.
     */
    public void updateStates(SparseArray<PSConfigItemState.ITEM_STATE> states){
            try
            {
                if(mAdapter != null)
                    mAdapter.updateStates(states);
            } catch (Throwable e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.reportError(contentException);
            }
    }
    /**
     * Refreshes only a recycler that already holds a MenuAdapter; for any other recycler the list
     * is built and dropped, and no adapter is created.
     */
    public void updateAdapter(RecyclerView recyclerView, int position, TargetViewDirection view){
        try{
            if(recyclerView != null){
                if(mConfig != null && mConfig.items != null && mConfig.items.items != null && mConfig.items.items.size() > 0){
                    List<PSConfigItem> menuItems = mConfig.items.items;
//build menu items
                    menuItems  = getMenuItems(menuItems,view);
//if adapter exists for this recyclerview then just notify it of the changes
                    if(recyclerView.getAdapter() instanceof MenuAdapter) {
                        MenuAdapter adapter = (MenuAdapter) recyclerView.getAdapter();
                        //get old list
                        List<PSConfigItem> oldList = adapter.getList();
                        //set new list on existing adapter
                        adapter.setItems(menuItems);
//post on view handler so the notifications run on the ui thread
                        if(oldList == null) {
                            recyclerView.post(adapter::notifyDataSetChanged);
                        }else{
                            // A shrinking list has its removed positions notified after the
                            // changed ones.
                            final int newSize = menuItems.size();
                            int oldSize = oldList.size();
                            //cache changed positions here
                            final List<Integer> changedIndexes = new ArrayList<>();
                            //check if menu items have multiple states set
                            for(int i = 0; i < newSize; i++){
                                PSConfigItem item = menuItems.get(i);
                                if(item.getStates() != null && item.getStates().size() > 1)
                                    changedIndexes.add(i);

                            }

                            final List<Integer> insertedIndexes = new ArrayList<>();
                            // Example: old size 5 and new size 7 give inserts at 5 and 6; old size
                            // 7 and new size 5 give notifyItemRangeRemoved(5, 2) in the posted
                            // block.
                            if(newSize > oldSize){
                                for(int i = oldSize; i < newSize; i++)
                                    insertedIndexes.add(i);
                            }

                            // The captured lists and sizes are final, so the posted block uses the
                            // values computed here after setItems has already run.
                            recyclerView.post(() -> {
                                for(Integer index : changedIndexes){
                                    adapter.notifyItemChanged(index);
                                }
                                for(Integer index : insertedIndexes) {
                                    adapter.notifyItemInserted(index);
                                }
                                if(newSize < oldSize)
                                    adapter.notifyItemRangeRemoved(newSize, oldSize - newSize);
                            });
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
    }

    public void updateConfig(PSConfigMenu cfg){
        mConfig=cfg;
    }
    /**
     * Recomputes the drawer width for the current device and orientation. The width is written
     * into the existing params at once but applied later through post. A view without layout
     * params throws, and the error is reported.
     */
    public void updateMenuViews(View v){
    if(v != null){
            try{
                final View menuView = v;
                Context c = menuView.getContext();
                //access its layout params
                final ViewGroup.LayoutParams params = menuView.getLayoutParams();

                params.width = getDrawerLayoutWidth(c);
                menuView.post(() -> {
                    try {
                        menuView.setLayoutParams(params);
                    } catch (Throwable e) {
                        ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                        contentException.setInternalException(e);
                        ReaderManager.reportError(contentException);
                    }
                });
            } catch (Throwable e) {
                ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
                contentException.setInternalException(e);
                ReaderManager.reportError(contentException);
            }

        }

    }

    public void updateNavBarExtras(PSConfigNavigationBarItems extras) {
        mNavBarItems = extras;
    }
    /**
     * Width in pixels. Phone in portrait gives -1, which matches MATCH_PARENT. At density 2, a
     * phone in landscape gives 600, an extra-large tablet 640 and any other tablet 600. Also
     * returns -1 after an error.
     */
    protected int getDrawerLayoutWidth(Context context) {
        try {

            float width = -1;
            //get screen density
            float density = context.getResources().getDisplayMetrics().density;
            //calculate normalised drawer layout width based on current display type
            if (DeviceUtils.isPhone(context)) {
                //check orientation
                int orientation = context.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    width = 300 * density;
            } else {
                if (DeviceUtils.isXLargeTablet(context)) {
                    width = 320 * density;
                } else
                    width = 300 * density;
            }
            return (int) width;
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }
        return -1;
    }
    /**
     * Returns null when navBarItems is null or on error, otherwise a list that may be empty. Items
     * are ordered left, then right, then middle, so MainRight puts right items before middle ones.
     * Items without a DEFAULT state are skipped.
     */
    protected ArrayList<PSConfigItem> sortItems(PSConfigNavigationBarItems navBarItems , TargetViewDirection target){
        try{

            if (navBarItems != null) {
                //collect the overflow items of the sections selected by the target
                boolean includeLeft = false,includeRight = false,includeMiddle = false;
//get current left.right and main item target
                switch(target){
                    case Left:
                        includeLeft = true;
                        break;
                    case Right:
                        includeRight = true;
                        break;
                    case MainRight:
                        includeMiddle = true;
                        includeRight = true;
                        break;
                    case Middle:
                        includeMiddle = true;
                        break;
                    case All:
                        includeLeft = true;
                        includeRight = true;
                        includeMiddle = true;
                        break;
                }
                ArrayList<PSConfigItem> items = new ArrayList<>();
                if (includeLeft && navBarItems.left != null && navBarItems.left.size() > 0) {
                    //loop through left items and add overflow ones
                    for (PSConfigItem psConfigItem : navBarItems.left) {
                        PSConfigItemState originalState = psConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT);
                        if(originalState != null && originalState.overflow) {
                            items.add(psConfigItem);
                        }
                    }
                }
                if (includeRight && navBarItems.right != null && navBarItems.right.size() > 0) {
                    //loop through right items and add overflow ones
                    for (PSConfigItem psConfigItem : navBarItems.right) {
                        PSConfigItemState originalState = psConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT);
                        if(originalState != null && originalState.overflow) {
                            items.add(psConfigItem);
                        }
                    }
                }
                if (includeMiddle && navBarItems.middle != null && navBarItems.middle.size() > 0) {
                    //loop through middle items and add overflow ones
                    for (PSConfigItem psConfigItem : navBarItems.middle) {
                        PSConfigItemState originalState = psConfigItem.getState(PSConfigItemState.ITEM_STATE.DEFAULT);
                        if(originalState != null && originalState.overflow) {
                            items.add(psConfigItem);
                        }
                    }
                }
                return items;
            }
        } catch (Throwable e) {
            ContentException contentException = new ContentException(ContentException.Reason.EXCEPTION, TAG);
            contentException.setInternalException(e);
            ReaderManager.reportError(contentException);
        }

        return null;
    }
}
