/*
 * Reads and writes TokenData as JSON objects keyed iss, exp and email_confirmation_required, with
 * one Moshi adapter per field type. fromJson streams the object field by field, rejects JSON nulls
 * and skips unknown names. It then builds the result through the plain constructor, or, when the
 * optional flag was absent, through Kotlin's defaults-aware constructor, which is found by
 * reflection and cached. mask0 links these steps by recording which defaulted parameters were
 * read. toJson writes all three fields in a fixed order.
 */
package io.piano.android.id.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

/**
 * TokenDataJsonAdapter, for JSON deserialization and serialization
 */
@Suppress("VariableNaming")
internal class TokenDataJsonAdapter(moshi: Moshi) : JsonAdapter<TokenData>() {
    /**
     * Name order sets the indices selectName returns: 0 for iss, 1 for exp, 2 for
     * email_confirmation_required, and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "iss", "exp", "email_confirmation_required"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "iss"
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaPrimitiveType!!,
        emptySet(), "exp"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType!!,
        emptySet(),
        "emailConfirmationRequired"
    )

    /**
     * Cached reflective lookup; volatile so a constructor found on one thread is seen by others,
     * and a race only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TokenData>? = null
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("TokenData").append(')')
    }

    override fun fromJson(reader: JsonReader): TokenData {
        var iss: String? = null
        var exp: Long? = null
        // This false is passed on but ignored when the field is absent, because the mask then
        // makes the constructor apply its own default.
        var emailConfirmationRequired: Boolean? = false
        // All bits set means every defaulted parameter is still missing; bit 2 (0x4) stands for
        // emailConfirmationRequired.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> iss = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "iss", "iss",
                    reader
                )
                1 -> exp = longAdapter.fromJson(reader) ?: throw unexpectedNull(
                    "exp", "exp",
                    reader
                )
                2 -> {
                    emailConfirmationRequired =
                        booleanAdapter.fromJson(reader) ?: throw unexpectedNull(
                            "emailConfirmationRequired",
                            "email_confirmation_required",
                            reader
                        )
                    mask0 = mask0 and 0x4.inv()
                }
                -1 -> {
                    // Unknown names are skipped together with their values, so extra fields do not
                    // make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffb is -1 with only bit 2 cleared, meaning the flag was read and the plain
        // constructor suffices; for example, {"iss":"a","exp":5} leaves mask0 at -1 and takes the
        // reflective path.
        return if (mask0 == 0xfffffffb.toInt()) {
            TokenData(
                iss = iss ?: throw missingProperty("iss", "iss", reader),
                exp = exp ?: throw missingProperty("exp", "exp", reader),
                emailConfirmationRequired = emailConfirmationRequired!!
            )
        } else {
            @Suppress("DEPRECATION")
            val localConstructor = constructorRef ?: TokenData::class.java.getDeclaredConstructor(
                String::class.java, Long::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
            // A set mask bit tells the constructor to use its declared default instead of the
            // passed value; a missing iss or exp still throws.
            localConstructor.newInstance(
                iss ?: throw missingProperty("iss", "iss", reader),
                exp ?: throw missingProperty("exp", "exp", reader),
                emailConfirmationRequired,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: TokenData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("iss")
            stringAdapter.toJson(writer, value_.iss)
            writer.name("exp")
            longAdapter.toJson(writer, value_.exp)
            writer.name("email_confirmation_required")
            booleanAdapter.toJson(writer, value_.emailConfirmationRequired)
            writer.endObject()
        }
    }
}
