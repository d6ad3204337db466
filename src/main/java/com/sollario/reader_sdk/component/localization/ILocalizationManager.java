package com.sollario.reader_sdk.component.localization;

/**
 * Localisation an app may set on the reader (ReaderManager.setLocalizationManager).
 */
public interface ILocalizationManager {
}
