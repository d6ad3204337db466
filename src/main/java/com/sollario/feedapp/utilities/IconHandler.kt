package com.sollario.feedapp.utilities

import android.content.res.Resources

/** Finds a toolbar icon by name: the icon folder's own one ("<folder>_<name>") first, else the plain one. */
class IconHandler {
    companion object {
        fun getIcon(name: String, folder: String, packageName: String, resources: Resources): Int? {
            // For folder "dark" and name "share" it tries drawable dark_share, then share.
            // getIdentifier gives 0 for a missing name, and that ends as null.
            val id = resources.getIdentifier("${folder}_$name", "drawable", packageName)
                .takeIf { it != 0 } ?: resources.getIdentifier(name, "drawable", packageName)
            return if (id != 0) id else null
        }
    }
}
