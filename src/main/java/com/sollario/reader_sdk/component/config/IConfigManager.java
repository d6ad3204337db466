package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;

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
}
