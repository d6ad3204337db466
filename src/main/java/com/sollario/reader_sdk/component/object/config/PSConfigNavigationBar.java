package com.sollario.reader_sdk.component.object.config;

/**
 * A header or footer nav bar: its settings and items.
 */
public class PSConfigNavigationBar extends PSConfigGenericView {
    /**
     * Not initialised, so null until set; each area list can be null as well.
     */
    public PSConfigNavigationBarItems items;
}
