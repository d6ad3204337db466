package com.sollario.reader_sdk.component.reader.popups;

/**
 * Popup (article) pages of an edition (PSPopupManager).
 */
public interface IPopupManager {
}
