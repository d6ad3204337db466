package com.sollario.reader_sdk.component.parser;

/**
 * Turns the text of a feed into a reader object.
 */
public abstract class BasicParser {

    /** The object read from data; throws when data is not in the expected form. */
    public abstract Object parse(String data) throws Exception;
}
