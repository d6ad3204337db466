/*
 * Flags of the reader's settings, on top of the inherited background colour and corner radius;
 * every flag defaults to false except showPrevNextBtns.
 */
package com.sollario.reader_sdk.component.object.config;

/**
 * The reader's settings.
 */
public class PSConfigGenericReaderSettings extends PSConfigGenericViewSettings {
    public boolean broadsheet;
    public boolean navbarOverlayMode;
    public boolean isFlatDesign;
    public boolean showPrevNextBtns = true;
    public boolean disableNativeShare;
    public boolean magazineMode;
    public boolean hideNavbarOnPinchToZoom;
    public boolean forceDoublePageSpread;
    public boolean forceSinglePageSpread;
}
