/*
 * Two small string helpers; appendAndBuild changes the builder it is given, so a reused builder
 * keeps the appended text.
 */
@file:JvmName("StringPrefixKt")

package app.ocr

/** Appends the value, then the suffix, and returns the built string. */
fun appendAndBuild(builder: StringBuilder, suffix: String, value: Float): String {
    builder.append(value)
    builder.append(suffix)
    return builder.toString()
}

/** The two strings joined. */
fun concat(first: String, second: String): String = first + second
