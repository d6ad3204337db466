package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;

/**
 * The reader's configuration: a default one until the app or the server gives one.
 */
public class PSConfigManager implements IConfigManager {

    private PSConfig mConfig = new PSConfig();
    private PSConfigItemState mDefaultConfigItemState = new PSConfigItemState();

    @Override
    public PSConfig getConfig() {
        return mConfig;
    }

    @Override
    public void setConfig(PSConfig config) {
        if (config != null) {
            mConfig = config;
        }
    }

    @Override
    public PSConfigItemState getDefaultConfigItemState() {
        return mDefaultConfigItemState;
    }

    @Override
    public void setDefaultConfigItemState(PSConfigItemState state) {
        if (state != null) {
            mDefaultConfigItemState = state;
        }
    }

    @Override
    public boolean isRightToLeft() {
        return mConfig.rightToLeft;
    }

    @Override
    public void setIsRightToLeft(boolean rightToLeft) {
        mConfig.rightToLeft = rightToLeft;
    }

    @Override
    public boolean allowScreenshots() {
        return mConfig.allowScreenshots;
    }

    @Override
    public void setAllowScreenshots(boolean allow) {
        mConfig.allowScreenshots = allow;
    }

    @Override
    public boolean getUsePageDisplayName() {
        return mConfig.usePageDisplayName;
    }

    @Override
    public boolean getUseSectionPageNumbering() {
        return mConfig.useSectionPageNumbering;
    }
}
