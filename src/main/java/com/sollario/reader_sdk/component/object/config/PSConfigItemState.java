package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * How a toolbar/menu item looks in one of its states (default, active, inactive) and the action it
 * sends when tapped in that state. The reader's default look comes from the asset defaultState.json
 * (ConfigItemStateParser).
 */
public class PSConfigItemState implements Serializable {

    /**
     * Keys of PSConfigItem.states. An item may define only some of them, so lookups can return
     * null.
     */
    public enum ITEM_STATE {
        DEFAULT,
        ACTIVE,
        INACTIVE
    }

    /** The reader action an item sends: name is an Action.ActionName, value its parameter (uri...). */
    public static class ItemAction implements Serializable {
        /**
         * Both strings may be null when the config gives no action.
         */
        public String name;
        public String value;
    }

    public String label;
    public String icon;
    public String textColor;
    public String tintColor;
    public ItemAction action;
}
