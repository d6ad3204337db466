package com.sollario.reader_sdk.component.object.config;

/**
 * The reader's configuration: its settings, header nav bar, footer and floating menu.
 */
public class PSConfigGenericReader extends PSConfigGenericView {

    public PSConfigNavigationBar navBar;
    public PSConfigNavigationBar footer;
    public PSConfigFloatingMenu floatingMenu;

    /**
     * getSettings casts to this subtype, so settings must stay a PSConfigGenericReaderSettings or
     * that cast throws.
     */
    public PSConfigGenericReader() {
        settings = new PSConfigGenericReaderSettings();
    }

    public PSConfigGenericReaderSettings getSettings() {
        return (PSConfigGenericReaderSettings) settings;
    }
}
