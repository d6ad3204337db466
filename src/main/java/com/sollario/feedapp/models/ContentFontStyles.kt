package com.sollario.feedapp.models

import java.io.Serializable

/** The fonts of each part of an article. */
class ContentFontStyles(
    var headline: FontStyle? = null,
    var body: FontStyle? = null,
    var author: FontStyle? = null,
    var authoremail: FontStyle? = null,
    var subheadline: FontStyle? = null,
    var imagecaption: FontStyle? = null,
    var category: FontStyle? = null,
    var timestamp: FontStyle? = null
) : Serializable
