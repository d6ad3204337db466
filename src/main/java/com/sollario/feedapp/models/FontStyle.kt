package com.sollario.feedapp.models

import java.io.Serializable

/** A font by its file name ("Family-Style") and its colour as "r,g,b". */
class FontStyle(var name: String = "", var color: String? = null) : Serializable
