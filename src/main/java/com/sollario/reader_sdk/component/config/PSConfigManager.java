/*
 * Wraps one mutable PSConfig and answers every query from it, reaching the reader section through
 * getReader on each call. A config set later is therefore seen by all later calls. The flag
 * setters write into the current config object itself, so they change whichever object setConfig
 * stored last.
 */
package com.sollario.reader_sdk.component.config;

import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.config.PSConfigNavigationBar;

/**
 * The reader's configuration: a default one until the app or the server gives one.
 */
public class PSConfigManager implements IConfigManager {

    /**
     * Starts as a default PSConfig, so the flag getters have an object to read before the app or
     * server gives one. setConfig ignores null, which keeps this field non-null.
     */
    private PSConfig mConfig = new PSConfig();
    private PSConfigItemState mDefaultConfigItemState = new PSConfigItemState();
    /**
     * Final, so it is the same instance for the manager's whole life and is not reset when the
     * config is replaced.
     */
    private final EditionState mEditionState = new EditionState();

    @Override
    public PSConfig getConfig() {
        return mConfig;
    }

    @Override
    public void setConfig(PSConfig config) {
        // A null config is ignored and the old one is kept.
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
        // Writes into the current config object. A later setConfig replaces that object, and this
        // value goes with it unless the new config carries it.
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

    @Override
    public PSConfigGenericReader getReader() {
        return mConfig.getReader();
    }

    @Override
    public PSConfigGenericReaderSettings getReaderSettings() {
        // Null when the config has no reader section. The nav-bar, footer and floating-menu
        // getters below follow the same rule.
        return getReader() != null ? getReader().getSettings() : null;
    }

    @Override
    public PSConfigNavigationBar getReaderNavBarConfig() {
        return getReader() != null ? getReader().navBar : null;
    }

    @Override
    public PSConfigNavigationBar getReaderFooter() {
        return getReader() != null ? getReader().footer : null;
    }

    @Override
    public PSConfigFloatingMenu getReaderFloatingMenu() {
        return getReader() != null ? getReader().floatingMenu : null;
    }

    @Override
    public String getReaderBackgroundColor() {
        PSConfigGenericReaderSettings settings = getReaderSettings();
        // %08X pads to eight upper-case hex digits. For example, 0xFF336699 gives "#FF336699" and
        // 0x336699 gives "#00336699". A negative int is printed as its unsigned 32-bit value.
        return settings != null ? String.format("#%08X", settings.backgroundColor) : null;
    }

    @Override
    public boolean isForceDoublePageSpread() {
        // False when there are no reader settings. isForceSinglePageSpread below works the same
        // way.
        return getReaderSettings() != null && getReaderSettings().forceDoublePageSpread;
    }

    @Override
    public boolean isForceSinglePageSpread() {
        return getReaderSettings() != null && getReaderSettings().forceSinglePageSpread;
    }

    @Override
    public EditionState getEditionState() {
        return mEditionState;
    }
}
