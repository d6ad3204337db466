package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * How a toolbar/menu item looks in one of its states (default, active, inactive). The reader's
 * default look comes from the asset defaultState.json (ConfigItemStateParser).
 */
public class PSConfigItemState implements Serializable {

    public enum ITEM_STATE {
        DEFAULT,
        ACTIVE,
        INACTIVE
    }

    public String label;
    public String icon;
    public String textColor;
    public String tintColor;
    public boolean overflow;
}
