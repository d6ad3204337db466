package com.sollario.feedapp.models

import java.io.Serializable

/** Corner radii of a header, footer or dialog background, as the Dart side sends them. */
class RadiusStyle(
    var topLeft: Float = 0f,
    var topRight: Float = 0f,
    var bottomRight: Float = 0f,
    var bottomLeft: Float = 0f
) : Serializable
