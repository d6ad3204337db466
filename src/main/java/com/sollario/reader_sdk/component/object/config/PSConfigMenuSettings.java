package com.sollario.reader_sdk.component.object.config;

/**
 * A side menu's settings: background colour and the header put before the nav bars' overflow items.
 */
public class PSConfigMenuSettings extends PSConfigGenericViewSettings {
    public PSConfigItem overflowHeader;
}
