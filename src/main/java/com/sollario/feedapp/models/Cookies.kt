package com.sollario.feedapp.models

import java.io.Serializable

/** A cookie to set before a page loads (Gson model of the "cookies" JSON). */
class Cookies(
    var domain: String = "",
    var path: String = "/",
    var name: String = "",
    var value: String = "",
    var sameSite: String? = null,
    var secure: Boolean? = null,
    var expires: String? = null
) : Serializable
