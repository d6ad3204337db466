package com.sollario.reader_sdk.component.object.config;

/**
 * The reader's floating menu.
 */
public class PSConfigFloatingMenu extends PSConfigGenericView {
}
