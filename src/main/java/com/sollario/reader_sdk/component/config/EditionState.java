package com.sollario.reader_sdk.component.config;

import android.util.SparseArray;

import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;

import java.util.List;

/**
 * The state (default, active, inactive) of each item of the header and footer nav bars, by area
 * (left, middle, right) and by the item's index in that area. Kept by the config manager so the
 * states outlive the bar views (e.g. a bookmarked page stays shown as bookmarked after a rotation).
 */
public class EditionState {

    /**
     * Index 0 is the left area, 1 the middle, 2 the right.
     */
    private final SparseArray<PSConfigItemState.ITEM_STATE>[] mHeader = newStates();
    private final SparseArray<PSConfigItemState.ITEM_STATE>[] mFooter = newStates();

    @SuppressWarnings("unchecked")
    private static SparseArray<PSConfigItemState.ITEM_STATE>[] newStates() {
        // A generic array cannot be created directly, hence the raw array and the unchecked cast.
        return new SparseArray[]{new SparseArray<>(), new SparseArray<>(), new SparseArray<>()};
    }

    /** Sets up the header bar's states. */
    public void setupNavBarStates(PSConfigNavigationBar config) {
        setupNavBarStates(config, true);
    }

    /**
     * Gives every item of the bar a state: the one it already has when the item is still there,
     * else DEFAULT. Items no longer in the config lose theirs.
     */
    public void setupNavBarStates(PSConfigNavigationBar config, boolean header) {
        SparseArray<PSConfigItemState.ITEM_STATE>[] states = header ? mHeader : mFooter;
        // With no config or no items, the existing states stay as they are.
        if (config == null || config.items == null) {
            return;
        }
        setupStates(states[0], config.items.left);
        setupStates(states[1], config.items.middle);
        setupStates(states[2], config.items.right);
    }

    /**
     * States are keyed by position, so reordering items moves a state to whichever item takes that
     * index. Null items clear the area.
     */
    private static void setupStates(SparseArray<PSConfigItemState.ITEM_STATE> states, List<PSConfigItem> items) {
        int count = items != null ? items.size() : 0;
        for (int i = 0; i < count; i++) {
            states.put(i, states.get(i, PSConfigItemState.ITEM_STATE.DEFAULT));
        }
        // Walks backwards so removeAt does not shift entries not yet checked. E.g. count 2 with
        // states at 0..3 drops 3, then 2.
        for (int i = states.size() - 1; i >= 0; i--) {
            if (states.keyAt(i) >= count) {
                states.removeAt(i);
            }
        }
    }

    public SparseArray<PSConfigItemState.ITEM_STATE> getLeftStates(boolean header) {
        return (header ? mHeader : mFooter)[0];
    }

    public SparseArray<PSConfigItemState.ITEM_STATE> getMiddleStates(boolean header) {
        return (header ? mHeader : mFooter)[1];
    }

    public SparseArray<PSConfigItemState.ITEM_STATE> getRightStates(boolean header) {
        return (header ? mHeader : mFooter)[2];
    }
}
