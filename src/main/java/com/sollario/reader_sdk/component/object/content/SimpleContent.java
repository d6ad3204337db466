package com.sollario.reader_sdk.component.object.content;

/**
 * Content with a payload of type T held in memory (e.g. the bytes of a page file), beside where it
 * came from and where it is kept.
 */
public class SimpleContent<T> extends BaseContent {

    /**
     * transient: the payload is not serialized with the object, and is null after deserialization
     * until set again.
     */
    private transient T mContent;

    public T getContent() {
        return mContent;
    }

    public void setContent(T content) {
        mContent = content;
    }
}
