package com.sollario.reader_sdk.component.object.config;

import java.io.Serializable;

/**
 * A configured view (page browser, nav bar...) and its settings.
 */
public class PSConfigGenericView implements Serializable {
    /**
     * Non-null by default; PSConfigGenericReader swaps in its own settings subtype.
     */
    public PSConfigGenericViewSettings settings = new PSConfigGenericViewSettings();
}
