package com.sollario.feedapp.models;

import java.io.Serializable;

/** Width and height of an image in pixels. */
public class Size implements Serializable {
    public int width;
    public int height;

    /**
     * Values aren't checked; PageBrowserFragment skips scaling when the width isn't positive.
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
