package com.sollario.reader_sdk.component.parser;

import com.sollario.reader_sdk.component.content.IContentManager;

/**
 * Runs parsers over feed text.
 */
public interface IParserManager {
    /**
     * Parses data with parser. Returns the result (null when parsing failed) and, when a listener
     * is given, also hands it the result or the failure.
     */
    Object parse(BasicParser parser, String data, IContentManager.IContentListener<Object> listener);
}
