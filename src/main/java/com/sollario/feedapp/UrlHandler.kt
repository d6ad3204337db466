package com.sollario.feedapp

/** Receives the links clicked in a page, with the index of that page. */
interface UrlHandler {
    fun loadUrl(url: String, index: Int)
}
