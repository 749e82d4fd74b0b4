/*
 * Turns one header into Full, Part or Unsatisfiable, checked in order: prefix, commas, dash, then
 * suffix or start-end form.
 */
package app.belnotia.home

/** Interpreting the "Range" header. Only a single range is served as a part; anything malformed
 * or with several ranges gets the full resource, and a range outside the resource is unsatisfiable. */
object Ranges {
    sealed interface Result
    data object Full : Result
    data class Part(val start: Long, val end: Long) : Result {
        /**
         * Both ends are inclusive, so 0-0 is one byte.
         */
        val length get() = end - start + 1
    }
    data object Unsatisfiable : Result

    fun parse(header: String?, size: Long): Result {
        if (header == null) return Full
        val h = header.trim()
        if (!h.startsWith("bytes=", ignoreCase = true)) return Full
        // Six is the length of "bytes=".
        val spec = h.substring(6).trim()
        if (spec.contains(',')) return Full  // multipart: serving everything is allowed
        val dash = spec.indexOf('-')
        if (dash < 0) return Full
        val a = spec.substring(0, dash).trim()
        val b = spec.substring(dash + 1).trim()
        if (a.isEmpty()) {                   // suffix: the final b bytes of the resource
            // Only plain digits are accepted.
            val last = b.toLongOrNull()?.takeIf { b.all(Char::isDigit) } ?: return Full
            if (last == 0L || size == 0L) return Unsatisfiable
            // For example, -500 on 1000 bytes gives 500..999. A suffix longer than the resource
            // starts at 0.
            return Part(maxOf(0L, size - last), size - 1)
        }
        val start = a.toLongOrNull()?.takeIf { a.all(Char::isDigit) } ?: return Full
        // An open end such as "500-" runs to size - 1.
        val end = if (b.isEmpty()) size - 1 else b.toLongOrNull()
            ?.takeIf { b.all(Char::isDigit) } ?: return Full
        if (b.isNotEmpty() && end < start) return Full // inverted is malformed
        if (start >= size) return Unsatisfiable
        // An end past the resource is clamped, so 0-5000 on 1000 bytes gives 0..999.
        return Part(start, minOf(end, size - 1))
    }
}
