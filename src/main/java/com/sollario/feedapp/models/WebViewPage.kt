package com.sollario.feedapp.models

import java.io.Serializable

/**
 * One article page: its HTML (with the placeholders ArticleUtils fills), access level ("free",
 * "metered", ...), toolbar actions ("share", "bookmark", "textSize", "textToSpeech"), section and
 * cover for the page browser, and the images of its gallery.
 */
class WebViewPage(
    var html: String = "",
    var accessLevel: String = "",
    var actions: List<String> = ArrayList(),
    var section: String = "",
    var coverImage: String? = null,
    var title: String? = null,
    var subtitle: String? = null,
    var gallery: List<Image> = ArrayList()
) : Serializable
