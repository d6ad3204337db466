package com.sollario.feedapp.models

/** What the Dart side hands a pager or article screen (Gson model of the "webViewData" JSON). */
class WebViewData(
    var webViewProperties: WebViewProperties = WebViewProperties(),
    var webViewPages: ArrayList<WebViewPage> = ArrayList()
)
