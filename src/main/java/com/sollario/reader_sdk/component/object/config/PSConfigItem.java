package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A toolbar/menu item: its look and action in each of its states.
 */
public class PSConfigItem implements Serializable {

    public HashMap<PSConfigItemState.ITEM_STATE, PSConfigItemState> states = new HashMap<>();

    /**
     * Returns null when the map was set to null or has no entry for that state, so callers must
     * handle a missing state.
     */
    public PSConfigItemState getState(PSConfigItemState.ITEM_STATE state) {
        return states != null ? states.get(state) : null;
    }

    public HashMap<PSConfigItemState.ITEM_STATE, PSConfigItemState> getStates() {
        return states;
    }
}
