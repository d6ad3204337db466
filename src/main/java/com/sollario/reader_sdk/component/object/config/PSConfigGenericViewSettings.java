package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * Look of a configured view: background colour (0 = not set) and corner radius.
 */
public class PSConfigGenericViewSettings implements Serializable {
    /**
     * 0 means not set, so fully transparent black cannot be configured as a colour.
     */
    public int backgroundColor;
    public int bkgCornerRadius;
}
