/*
 * Covers reading and replacing the whole PSConfig, a few flag setters, and shortcuts to the reader
 * section and its settings. Every getter here reads the configuration current at the time of the
 * call.
 */
package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;

/**
 * Holds the reader's configuration and its settings.
 */
public interface IConfigManager {
    PSConfig getConfig();
    void setConfig(PSConfig config);
    PSConfigItemState getDefaultConfigItemState();
    void setDefaultConfigItemState(PSConfigItemState state);
    boolean isRightToLeft();
    void setIsRightToLeft(boolean rightToLeft);
    boolean allowScreenshots();
    void setAllowScreenshots(boolean allow);
    boolean getUsePageDisplayName();
    boolean getUseSectionPageNumbering();
    PSConfigGenericReader getReader();
    PSConfigGenericReaderSettings getReaderSettings();
    PSConfigNavigationBar getReaderNavBarConfig();
    PSConfigNavigationBar getReaderFooter();
    PSConfigFloatingMenu getReaderFloatingMenu();
    /** The reader's background colour as "#AARRGGBB", or null with no reader settings. */
    String getReaderBackgroundColor();
    /**
     * This flag and isForceSinglePageSpread are read separately from the reader settings.
     */
    boolean isForceDoublePageSpread();
    boolean isForceSinglePageSpread();
    /**
     * The one EditionState that keeps nav-bar item states across bar views.
     */
    EditionState getEditionState();
}
