package com.sollario.reader_sdk.component.object.content;

import java.io.Serializable;

/**
 * A named section of an edition and the page it starts on.
 */
public class ReaderSection implements Serializable {
    /**
     * Public fields are what Gson reads and writes when Converters stores sections as JSON.
     */
    public String name;
    public int startPage;
}
