package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A nav bar's items in its left, middle and right areas.
 */
public class PSConfigNavigationBarItems implements Serializable {
    /**
     * None is initialised, so any area may be null.
     */
    public ArrayList<PSConfigItem> left;
    public ArrayList<PSConfigItem> middle;
    public ArrayList<PSConfigItem> right;
}
