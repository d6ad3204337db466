/*
 * Fills placeholder tokens in an article HTML template string. Metering, text scaling and fonts
 * each have their own entry point, and each one takes the template and returns a new string with
 * its tokens replaced, so callers can chain them on the same text. The font path reads one
 * FontStyle per article role and sorts it into one of two kinds. A font bundled with the app
 * becomes an @font-face rule that loads from the app's assets, and any other font is added to a
 * pipe-joined list of web fonts; the role's style tokens are then filled. Most methods catch their
 * own exceptions, print them and return the input or a default instead of throwing.
 */
package com.sollario.feedapp.utilities

import com.sollario.feedapp.models.ContentFontStyles
import com.sollario.feedapp.models.FontStyle

class ArticleUtils {
    companion object {
        /**
         * Sets up metering for articles
         */
        @JvmStatic
        fun checkMeteringString(input: String, loginState: String, entitlements: String, accessLevel: String, startMeteringCount: Int, maxMeteringPages: Int): String {
            // The token becomes "exceded" when the reader is over the limit and an empty string
            // otherwise. If an exception stops both replacements, the input comes back unchanged.
            var result = input
            try {
                if (hasMeteringExceeded(loginState, entitlements, accessLevel, startMeteringCount, maxMeteringPages)) { //Adds the metering div
                    result = result.replace("{{{User.MeteringExceded}}}", "exceded")
                } else { //removes the metering div default
                    result = result.replace("{{{User.MeteringExceded}}}", "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * Replaces the fontMultiplier with the correct scaling for the font
         */
        @JvmStatic
        fun setTextSizeMultipler(input: String, textSizeMultipler: Float): String {
            var result = input
            try {
                // Float.toString gives "1.25" for 1.25f and "1.0" for 1f; appending the empty
                // string does not change the text.
                result = input.replace("{{{fontMultiplier}}}", textSizeMultipler.toString() + "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return result
        }

        /**
         * Handles the properties defined in JSON under contentfonts for article content
         */
        @JvmStatic
        fun applyFontsToContent(inputContent: String, fontsData: ContentFontStyles?): String {
            var result = inputContent
            // A null style set leaves every font token in place and returns the template
            // untouched.
            if (fontsData == null) {
                return result
            }

            try {
                // body font needed to be able to default to the articles body style
                val fontJsonObj_Headline: FontStyle = fontsData.headline!!
                val fontJsonObj_Body: FontStyle = fontsData.body!!
                val fontJsonObj_Author: FontStyle = fontsData.author!!
                // Author email, category and timestamp fall back to the body style when absent.
                val fontJsonObj_AuthorEmail: FontStyle = fontsData.authoremail ?: fontJsonObj_Body
                val fontJsonObj_SubHeadline: FontStyle = fontsData.subheadline!!
                val fontJsonObj_ImageCaption: FontStyle = fontsData.imagecaption!!
                val fontsJsonObj_Category: FontStyle = fontsData.category ?: fontJsonObj_Body
                val fontsJsonObj_TimeStamp: FontStyle = fontsData.timestamp ?: fontJsonObj_Body


                // googleFonts gathers "family:weight" entries for fonts that are not bundled,
                // skipping duplicates. embeddedFonts gathers one @font-face rule per embedded
                // role, so two roles that share a file each add their own rule.
                var googleFonts = ArrayList<String>()
                var embeddedFonts = ""

                // headline font
                try {
                    // Headline owns StyleFont1Name and StyleFont3Name. An embedded font fills them
                    // with its lowercase file name plus a color declaration and no font-weight,
                    // since mapEmbedFontName already folds the weight suffix into that name.
                    if (!isEmbeddedFont(fontJsonObj_Headline.name)) { // set a google font
                        val newFontSet = mapFontAndStyle(fontJsonObj_Headline.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    } else { // embed font
                        val newFontSet = mapEmbedFontName(fontJsonObj_Headline)
                        // The rule loads from the assets fonts folder. For example, "AnyFont-Bold"
                        // is declared as family "anyfontbold" and loaded from
                        // fonts/anyfontbold.ttf.
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        var content = result.replace("StyleFont1Name", newFontSet + mapEmbedFontColor(fontJsonObj_Headline))
                        try {
                            result = content.replace("StyleFont3Name", newFontSet + mapEmbedFontColor(fontJsonObj_Headline))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return result
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return result
                }

                // Body font
                try {
                    // Body owns StyleFont2Name and StyleFont4Name. The branches appear in the
                    // opposite order from the headline block, but each case does the same thing.
                    if (isEmbeddedFont(fontJsonObj_Body.name)) { // EmbedFont
                        val newFontSet = mapEmbedFontName(fontJsonObj_Body)
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        result = result.replace("StyleFont2Name", newFontSet + mapEmbedFontColor(fontJsonObj_Body))
                        result = result.replace("StyleFont4Name", newFontSet + mapEmbedFontColor(fontJsonObj_Body))
                    } else {
                        val newFontSet = mapFontAndStyle(fontJsonObj_Body.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return result
                }

                // Author
                try {
                    // Author, author email, subheadline, image caption, category and timestamp
                    // share this single try. A failure in any of them returns what has been filled
                    // so far, with later roles' tokens and both font-list tokens left raw.
                    if (isEmbeddedFont(fontJsonObj_Author.name)) {
                        val newFontSet = mapEmbedFontName(fontJsonObj_Author)
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        result = result.replace("StyleFont5Name", newFontSet + mapEmbedFontColor(fontJsonObj_Author))
                        result = result.replace("StyleFont8Name", newFontSet + mapEmbedFontColor(fontJsonObj_Author))
                    } else {
                        val newFontSet = mapFontAndStyle(fontJsonObj_Author.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    }

                    // Author Email
                    if (isEmbeddedFont(fontJsonObj_AuthorEmail.name)) {
                        val newFontSet = mapEmbedFontName(fontJsonObj_AuthorEmail)
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        result = result.replace("StyleFont15Name", newFontSet + mapEmbedFontColor(fontJsonObj_AuthorEmail))
                        result = result.replace("StyleFont16Name", newFontSet + mapEmbedFontColor(fontJsonObj_AuthorEmail))
                    } else {
                        val newFontSet = mapFontAndStyle(fontJsonObj_AuthorEmail.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    }

                    // Sub Headline
                    if (isEmbeddedFont(fontJsonObj_SubHeadline.name)) {
                        val newFontSet = mapEmbedFontName(fontJsonObj_SubHeadline)
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        result = result.replace("StyleFont6Name", newFontSet + mapEmbedFontColor(fontJsonObj_SubHeadline))
                        result = result.replace("StyleFont9Name", newFontSet + mapEmbedFontColor(fontJsonObj_SubHeadline))
                    } else {
                        val newFontSet = mapFontAndStyle(fontJsonObj_SubHeadline.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    }

                    // Image caption
                    if (isEmbeddedFont(fontJsonObj_ImageCaption.name)) {
                        val newFontSet = mapEmbedFontName(fontJsonObj_ImageCaption)
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        // Image caption is the only role with three tokens, including
                        // StyleFont20Name.
                        result = result.replace("StyleFont7Name", newFontSet + mapEmbedFontColor(fontJsonObj_ImageCaption))
                        result = result.replace("StyleFont10Name", newFontSet + mapEmbedFontColor(fontJsonObj_ImageCaption))
                        result = result.replace("StyleFont20Name", newFontSet + mapEmbedFontColor(fontJsonObj_ImageCaption))
                    } else {
                        val newFontSet = mapFontAndStyle(fontJsonObj_ImageCaption.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    }

                    // Category
                    if (isEmbeddedFont(fontsJsonObj_Category.name)) {
                        val newFontSet = mapEmbedFontName(fontsJsonObj_Category)
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        result = result.replace("StyleFont11Name", newFontSet + mapEmbedFontColor(fontsJsonObj_Category))
                        result = result.replace("StyleFont12Name", newFontSet + mapEmbedFontColor(fontsJsonObj_Category))
                    } else {
                        val newFontSet = mapFontAndStyle(fontsJsonObj_Category.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    }

                    // Timestamp
                    if (isEmbeddedFont(fontsJsonObj_TimeStamp.name)) {
                        val newFontSet = mapEmbedFontName(fontsJsonObj_TimeStamp)
                        embeddedFonts += "@font-face {font-family: '" + newFontSet + "';" +
                                "src: url('file:///android_asset/fonts/" + newFontSet + ".ttf')} "
                        result = result.replace("StyleFont13Name", newFontSet + mapEmbedFontColor(fontsJsonObj_TimeStamp))
                        result = result.replace("StyleFont14Name", newFontSet + mapEmbedFontColor(fontsJsonObj_TimeStamp))
                    } else {
                        val newFontSet = mapFontAndStyle(fontsJsonObj_TimeStamp.name)
                        if (!googleFonts.contains(newFontSet)) googleFonts.add(newFontSet)
                    }

                    // Web-font entries are joined with "|", so ["AnyFont:700", "Other:400"]
                    // becomes "AnyFont:700|Other:400". Two family names are then rewritten, the
                    // same mapping mapFontName applies. An empty list yields an empty string.
                    result = result.replace("{{{GoogleFonts}}}", googleFonts.joinToString("|")
                            .replace("OpenSans", "Open Sans").replace("Georgia", "Merriweather"))
                    // All collected @font-face rules go into {{{Fonts}}} as one string, or an
                    // empty string when no role is embedded.
                    result = result.replace("{{{Fonts}}}", embeddedFonts)

                    // This second pass only changes tokens the embedded branches left behind, so
                    // web-font roles get family, weight and color here. It must run after those
                    // branches. String.replace matches the whole token literally, so
                    // StyleFont1Name does not touch StyleFont10Name or StyleFont11Name, whose text
                    // differs right after the 1.
                    result = result.replace("StyleFont1Name", mapFontName(fontJsonObj_Headline))
                    result = result.replace("StyleFont3Name", mapFontName(fontJsonObj_Headline))

                    result = result.replace("StyleFont2Name", mapFontName(fontJsonObj_Body))
                    result = result.replace("StyleFont4Name", mapFontName(fontJsonObj_Body))

                    result = result.replace("StyleFont5Name", mapFontName(fontJsonObj_Author))
                    result = result.replace("StyleFont8Name", mapFontName(fontJsonObj_Author))

                    result = result.replace("StyleFont15Name", mapFontName(fontJsonObj_AuthorEmail))
                    result = result.replace("StyleFont16Name", mapFontName(fontJsonObj_AuthorEmail))

                    result = result.replace("StyleFont6Name", mapFontName(fontJsonObj_SubHeadline))
                    result = result.replace("StyleFont9Name", mapFontName(fontJsonObj_SubHeadline))

                    result = result.replace("StyleFont7Name", mapFontName(fontJsonObj_ImageCaption))
                    result = result.replace("StyleFont10Name", mapFontName(fontJsonObj_ImageCaption))
                    result = result.replace("StyleFont20Name", mapFontName(fontJsonObj_ImageCaption))

                    result = result.replace("StyleFont11Name", mapFontName(fontsJsonObj_Category))
                    result = result.replace("StyleFont12Name", mapFontName(fontsJsonObj_Category))

                    result = result.replace("StyleFont13Name", mapFontName(fontsJsonObj_TimeStamp))
                    result = result.replace("StyleFont14Name", mapFontName(fontsJsonObj_TimeStamp))
                    return result;
                } catch (e: Exception) {
                    e.printStackTrace()
                    return result
                }
            } catch (e: Exception) {
                // Reached mainly when a required style is null. result still holds the original
                // input at that point.
                e.printStackTrace()
            }
            return result
        }

        /**
         * @param jsonName Name of font from json
         * @return Returns true if font is a custom embed font
         */
        fun isEmbeddedFont(jsonName: String): Boolean {
            //Split up the name into pieces to get the pure font name
            try {
                // Only the part before the first hyphen is compared, so "AnyFont-Bold" and
                // "AnyFont" are judged alike. A name without a hyphen is compared whole. A match
                // against the fixed list of six family names marks the font as bundled.
                val fontName = jsonName.split("-")[0]
                when (fontName) {
                    "McClatchySansText", "TheSun", "LyonText",
                    "LyonTextItalic", "McClatchySans", "McClatchySerif" -> {
                        return true;
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false;
        }

        /**
         * Determines whether metering exceeded for this article
         */
        fun hasMeteringExceeded(loginState: String, entitlements: String,
                                accessLevel: String, startMeteringCount: Int, maxMeteringPages: Int): Boolean {
            try {
                // Only logged-out readers, or readers with a metered entitlement, can be over the
                // limit; every other combination returns false.
                if (loginState == "loggedout" || entitlements == "meteredentitlement") {
                    // For a metered article the current page counts too. With startMeteringCount 5
                    // and maxMeteringPages 5, a metered article gives 6 > 5 and is exceeded. An
                    // article with any other access level gives 5 > 5 and is not exceeded.
                    if (((if (accessLevel == "metered") startMeteringCount + 1 else startMeteringCount)) > maxMeteringPages) {
                        return true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        /**
         *  1. Maps the font to the corresponding Google font
         *  2. Adds on the font-weight
         */
        fun mapFontAndStyle(jsonName: String): String {
            try {
                //Split up the name into pieces to get the pure font name
                val fontNames = jsonName.split("-")
                // Only a name with exactly one hyphen takes its weight from the suffix.
                // "AnyFont-Bold" gives "AnyFont:700" and "AnyFont" gives "AnyFont:400". An unknown
                // suffix, or a name with two hyphens such as "A-B-C", also falls back to 400,
                // keeping just the first part.
                val fontName = fontNames[0]

                //Determine the style of the font
                var fontStyle = "400"
                if (fontNames.size == 2) { // 0=fontName&1=fontStyle
                    // Find the font style
                    fontStyle = when (fontNames[1]) {
                        "Thin" -> "100"
                        "ExtraLight" -> "200"
                        "Light" -> "300"
                        "Regular" -> "400"
                        "Medium" -> "500"
                        "SemiBold" -> "600"
                        "Bold" -> "700"
                        "ExtraBold" -> "800"
                        "Black" -> "900"
                        else -> "400"
                    }
                }
                return fontName + ":" + fontStyle
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached only if splitting throws; the raw name is returned as given.
            return jsonName
        }

        /**
         * Builds the embedded font file name
         */
        fun mapEmbedFontName(fontObj: FontStyle): String {
            // The result serves as both the @font-face family name and the .ttf file name in the
            // assets fonts folder.
            var jsonName = fontObj.name
            try {
                //Check if fontJson object came without a fontStyle assign defulting to "Regular"
                if (!jsonName.contains("-")) jsonName = jsonName + "-Regular"
                return jsonName.replace("-", "").lowercase()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return jsonName
        }

        /**
         * Gets font color
         */
        fun mapEmbedFontColor(fontObj: FontStyle): String {
            // The color is inserted as-is inside rgb(), so "34, 34, 34" yields "; color: rgb(34,
            // 34, 34)". The leading "; " lets it follow the family name directly inside a token's
            // replacement.
            return "; color: rgb(" + fontObj.color + ")"
        }

        /**
         * Gets font family, font-weight and color
         */
        fun mapFontName(fontObj: FontStyle?): String {
            try {
                //Split up the name into pieces to get the pure font name
                val fontNames = fontObj?.name?.split("-")
                // The same two family renames as the web-font list are applied here, so the CSS
                // family matches the name written into {{{GoogleFonts}}}.
                val fontName = fontNames?.get(0)
                        ?.replace("OpenSans", "Open Sans")
                        ?.replace("Georgia", "Merriweather")

                //Determine the style of the font
                var fontStyle = "400"
                // The weight table matches mapFontAndStyle: one hyphen takes the suffix's weight,
                // and anything else stays at 400.
                if (fontNames != null) {
                    if (fontNames.size == 2) { // 0=fontName&1=fontStyle
                        // Find the font style
                        fontStyle = when (fontNames[1]) {
                            "Thin" -> "100"
                            "ExtraLight" -> "200"
                            "Light" -> "300"
                            "Regular" -> "400"
                            "Medium" -> "500"
                            "SemiBold" -> "600"
                            "Bold" -> "700"
                            "ExtraBold" -> "800"
                            "Black" -> "900"
                            else -> "400"
                        }
                    }
                }
                // For "AnyFont-Bold" with color "0, 0, 0" this returns "AnyFont; font-weight:700;
                // color: rgb(0, 0, 0)". Every call in applyFontsToContent passes a non-null style.
                return fontName.plus("; font-weight:" + fontStyle).plus("; color: rgb(" + fontObj?.color + ")")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Returned only if building the string throws, which leaves an empty style for that
            // token.
            return ""
        }
    }
}
