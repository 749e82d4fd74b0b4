/*
 * Turns an XMLTV timestamp into UTC epoch millis. It reads fixed-width digit groups with a shared
 * cursor i, checks the calendar fields, then reads an optional offset. The date digits are
 * required, the time digits and the offset are optional, and any malformed part yields null. The
 * day count comes from daysFromCivil, and the offset is subtracted from the local seconds so that
 * the result is UTC.
 */
package app.belnotia.core.epg

/**
 * Parses the timestamps XMLTV puts in `start`/`stop`: `YYYYMMDDHHMMSS` followed
 * by an optional offset (`+0100`, `-04:00`, `Z`). Returns the moment as epoch millis.
 *
 * When the value carries no offset, `defaultOffsetMinutes` is assumed.
 */
object XmltvTime {
    fun parseEpochMillis(value: String, defaultOffsetMinutes: Int = 0): Long? {
        val s = value.trim()
        var i = 0

        // Reads n digits at the cursor and advances it only on success, so a failed read leaves i
        // where it was.
        fun digits(n: Int): Int? {
            if (i + n > s.length) return null
            var v = 0
            repeat(n) {
                val c = s[i + it]
                if (c !in '0'..'9') return null
                v = v * 10 + (c - '0')
            }
            i += n
            return v
        }

        val year = digits(4) ?: return null
        val month = digits(2) ?: return null
        val day = digits(2) ?: return null
        // Hour, minute and second can be omitted; they default to 0 if absent.
        fun optionalTwo(): Int = optionalDigits(s, i, 2)?.let { i += 2; it } ?: 0
        val hour = optionalTwo()
        // Minute is read only if hour consumed the digits ending at index 10, and second only
        // after minute, so a gap ends the time part and the rest stays 0.
        val minute = if (i == 10) optionalTwo() else 0
        val second = if (i == 12) optionalTwo() else 0

        // Second may be 60, so a leap-second value passes the check.
        if (month !in 1..12 || day !in 1..daysInMonth(year, month) ||
            hour > 23 || minute > 59 || second > 60) return null

        // Offset, if any, is signed; otherwise default.
        while (i < s.length && s[i] == ' ') i++
        val offsetMinutes = when {
            i >= s.length -> defaultOffsetMinutes
            s[i] == 'Z' || s[i] == 'z' -> 0
            s[i] == '+' || s[i] == '-' -> {
                val sign = if (s[i] == '-') -1 else 1
                i++
                val hh = digits(2) ?: return null
                if (i < s.length && s[i] == ':') i++
                val mm = digits(2) ?: return null
                // Both +0530 and +05:30 give 330 minutes, and hours above 14 are rejected.
                if (hh > 14 || mm > 59) return null
                sign * (hh * 60 + mm)
            }
            else -> return null
        }

        val days = daysFromCivil(year, month, day)
        val localSeconds = days * 86_400L + hour * 3_600L + minute * 60L + second
        // Subtracting the offset turns local time into UTC: with +0100, 3600 s are removed before
        // scaling to millis.
        return (localSeconds - offsetMinutes * 60L) * 1000L
    }

    private fun optionalDigits(s: String, at: Int, n: Int): Int? {
        if (at + n > s.length) return null
        var v = 0
        repeat(n) {
            val c = s[at + it]
            if (c !in '0'..'9') return null
            v = v * 10 + (c - '0')
        }
        return v
    }

    private fun isLeap(y: Int): Boolean = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0

    private fun daysInMonth(y: Int, m: Int): Int = when (m) {
        2 -> if (isLeap(y)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

    /** Days since 1970-01-01 for a proleptic-Gregorian date. */
    internal fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // Counting years from March puts February, with its leap day, at the end of each shifted
        // year. For year 1970, month 1, day 1, y is 1969, era 4, yoe 369, mp 10, doy 306 and doe
        // 135080, and 4 * 146097 + 135080 - 719468 gives 0.
        val y = if (month <= 2) year - 1L else year.toLong()
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val mp = (month + 9) % 12
        val doy = (153 * mp + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097 + doe - 719468
    }
}
