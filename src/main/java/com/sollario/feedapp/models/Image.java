package com.sollario.feedapp.models;

import java.io.Serializable;

/** A gallery image: its URL and its size in pixels. */
public class Image implements Serializable {
    /**
     * The URL that GalleryAdapter's pages load with Glide.
     */
    public String image;
    public Size properties;
}
