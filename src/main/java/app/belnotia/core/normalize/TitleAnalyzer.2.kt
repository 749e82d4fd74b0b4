/*
 * Character helpers for scanning titles: a whitespace test covering space and tab through carriage
 * return, whitespace skipping, a letter-or-number test, a check for a letter starting a word and
 * followed by a digit, and a compact set copy.
 */
package app.belnotia.core.normalize

import kotlin.text.CharCategory

const val TITLE_ANALYZER_VERSION = 5

internal fun Char.isRegexSpace(): Boolean = this == ' ' || this in '\t'..'\u000D'
/**
 * Returns the first index at or after from that is not whitespace, or length when only whitespace
 * remains.
 */
internal fun String.skipWs(from: Int): Int { var i = from; while (i < length && this[i].isRegexSpace()) i++; return i }
private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
private fun Char.isLetterOrNumber(): Boolean = isLetter() || when (category) {
    CharCategory.DECIMAL_DIGIT_NUMBER, CharCategory.LETTER_NUMBER, CharCategory.OTHER_NUMBER -> true
    else -> false
}
/** letra al inicio de palabra seguida de un dígito, directamente o tras un espacio */
private fun String.letterThenNumber(lower: Char, upper: Char): Boolean {
    for (i in indices) {
        val c = this[i]
        if ((c != lower && c != upper)) continue
        // Only counts the letter at a word start, so with 'h' and 'H', "ah1" is skipped.
        if (i > 0 && this[i - 1].isLetterOrNumber()) continue
        val n1 = getOrNull(i + 1) ?: continue
        if (n1 in '0'..'9') return true
        // A single whitespace may separate the letter from the digit, so "H 264" matches.
        if (n1.isRegexSpace()) {
            val n2 = getOrNull(i + 2)
            if (n2 != null && n2 in '0'..'9') return true
        }
    }
    return false
}
/**
 * Picks the empty set, a one-element set, or a toSet copy, by size.
 */
internal fun Set<String>.compact(): Set<String> = when (size) { 0 -> emptySet(); 1 -> setOf(first()); else -> toSet() }
