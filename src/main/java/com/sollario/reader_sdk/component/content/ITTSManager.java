package com.sollario.reader_sdk.component.content;

/**
 * Text-to-speech for reader content (PSTTSManager).
 */
public interface ITTSManager {
}
