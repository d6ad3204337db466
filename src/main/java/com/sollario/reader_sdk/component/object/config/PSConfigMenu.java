package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A side menu (drawer): its settings and items.
 */
public class PSConfigMenu implements Serializable {

    public static class Items implements Serializable {
        public ArrayList<PSConfigItem> items;
    }

    public PSConfigMenuSettings settings = new PSConfigMenuSettings();
    public Items items;
}
