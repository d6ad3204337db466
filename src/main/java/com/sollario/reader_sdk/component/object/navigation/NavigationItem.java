package com.sollario.reader_sdk.component.object.navigation;

import com.sollario.reader_sdk.component.object.config.PSConfigItem;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;

/**
 * An item shown in a nav bar: its config and the state it is in now.
 */
public class NavigationItem {

    public final PSConfigItem config;
    /**
     * Every item starts in DEFAULT.
     */
    public PSConfigItemState.ITEM_STATE state = PSConfigItemState.ITEM_STATE.DEFAULT;

    public NavigationItem(PSConfigItem config) {
        this.config = config;
    }

    /** The look and action of the current state, or the default one when that state is not set. */
    public PSConfigItemState getCurrentState() {
        // Falls back to DEFAULT when this state is not configured. The result is still null if
        // DEFAULT is missing too.
        PSConfigItemState current = config.getState(state);
        return current != null ? current : config.getState(PSConfigItemState.ITEM_STATE.DEFAULT);
    }
}
