/*
 * Detects a locator's scheme and turns relative references into absolute ones. resolve splits a
 * hierarchical base (one with "//" after the scheme) into authority and path. It then merges the
 * reference path into it and cleans the result with removeDotSegments.
 */
package app.belnotia.core.playlist

/**
 * Locator handling: scheme detection and resolution of relative references against a base.
 */
object Locators {
    fun schemeOf(locator: String): String? {
        val colon = locator.indexOf(':')
        // A missing colon or one at index 0 gives null. The first character must be a letter, and
        // later ones letters, digits, '+', '-' or '.'.
        if (colon <= 0) return null
        for (index in 0 until colon) {
            val character = locator[index]
            val valid = when (index) {
                0 -> character.isAsciiLetter()
                else -> character.isAsciiLetter() || character.isDigit() ||
                    character == '+' || character == '-' || character == '.'
            }
            if (!valid) return null
        }
        // A single letter before the colon is treated as a drive letter (`C:\...`), not a scheme.
        if (colon == 1) return null
        return locator.substring(0, colon).lowercase()
    }

    /** Returns an absolute locator for [reference], or null when none can be made. */
    fun resolve(base: String?, reference: String): String? {
        if (schemeOf(reference) != null) return reference
        val baseLocator = base ?: return null
        val scheme = schemeOf(baseLocator) ?: return null
        val rest = baseLocator.substring(scheme.length + 1)
        if (!rest.startsWith("//")) return null // Opaque base URIs cannot resolve a relative reference.
        if (reference.startsWith("//")) return "$scheme:$reference"
        val authorityEnd = rest.indexOfAny(charArrayOf('/', '?', '#'), 2).let { if (it < 0) rest.length else it }
        val authority = rest.substring(0, authorityEnd)
        val basePath = rest.substring(authorityEnd).substringBefore('?').substringBefore('#')
        // Split off the query/fragment so the path resolves while the suffix is kept as is.
        val (path, suffix) = reference.indexOfAny(charArrayOf('?', '#'), 0).let { index ->
            if (index < 0) reference to "" else reference.substring(0, index) to reference.substring(index)
        }
        // A query-only or fragment-only reference keeps the base path. Every other path replaces
        // its final segment and then removes dot segments in order.
        val merged = when {
            path.isEmpty() -> basePath
            path.startsWith("/") -> path
            else -> "${basePath.substringBeforeLast('/', "")}/$path"
        }
        return "$scheme:$authority${removeDotSegments(merged)}$suffix"
    }

    internal fun removeDotSegments(path: String): String {
        // A path with no "./" and no trailing "/." or "/.." is returned unchanged.
        if (!path.contains("./") && !path.endsWith("/.") && !path.endsWith("/..")) return path
        val output = mutableListOf<String>()
        val lastIndex = path.split('/').lastIndex
        path.split('/').forEachIndexed { index, segment ->
            when (segment) {
                "." -> if (index == lastIndex) output += ""
                ".." -> {
                    // The size check keeps the empty first element of an absolute path, so ".."
                    // never climbs above the root. A trailing "." or ".." appends an empty segment
                    // so the result keeps its final slash.
                    if (output.size > 1) output.removeAt(output.lastIndex)
                    if (index == lastIndex) output += ""
                }
                else -> output += segment
            }
        }
        val joined = output.joinToString("/")
        return if (path.startsWith("/") && !joined.startsWith("/")) "/$joined" else joined
    }

    private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
}
