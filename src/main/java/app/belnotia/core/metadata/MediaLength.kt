/*
 * Reads a playing time in seconds from raw file bytes, returning null whenever it cannot. seconds
 * checks for the EBML magic: Matroska input is walked from its header into Segment until Info,
 * whose TimecodeScale and Duration children give the result. Anything else is scanned byte by byte
 * for an mvhd box. vint and element decode the variable-length EBML fields that matroska and info
 * step over, and both paths share the big-endian uint reader.
 */
package app.belnotia.core.metadata

object MediaLength {
    // MP4 can keep "moov" after "mdat", at the end of the file.
    const val TAIL_BYTES = 1 shl 20

    // Matroska can place other elements in front of Segment > Info.
    const val HEAD_BYTES = 64 * 1024

    /**
     * Any buffer without the EBML magic is treated as MP4.
     */
    fun seconds(bytes: ByteArray): Double? = if (isMatroska(bytes)) matroska(bytes) else mp4(bytes)

    // Checks for the EBML magic number.
    fun isMatroska(head: ByteArray): Boolean =
        head.size >= 4 && head[0] == 0x1A.toByte() && head[1] == 0x45.toByte() &&
            head[2] == 0xDF.toByte() && head[3] == 0xA3.toByte()

    private const val SEGMENT = 0x18538067L
    private const val INFO = 0x1549A966L
    private const val CLUSTER = 0x1F43B675L
    private const val TIMECODE_SCALE = 0x2AD7B1L
    private const val DURATION = 0x4489L

    /**
     * data is the offset of the payload, just past the ID and size fields; size is -1 when
     * unknown.
     */
    private class Element(val id: Long, val size: Long, val data: Int)

    private fun element(b: ByteArray, at: Int): Element? {
        val id = vint(b, at, keepMarker = true) ?: return null
        val size = vint(b, at + id.second, keepMarker = false) ?: return null
        return Element(id.first, size.first, at + id.second + size.second)
    }

    // keepMarker: element IDs keep the length marker bit, data sizes drop it.
    // The all-ones value means "unknown size".
    private fun vint(b: ByteArray, at: Int, keepMarker: Boolean): Pair<Long, Int>? {
        if (at >= b.size) return null
        val first = b[at].toInt() and 0xFF
        if (first == 0) return null
        var length = 1
        // The number of leading zero bits plus one gives the field width, so 0x40 yields length 2.
        // A zero first byte was rejected above, so the loop ends within eight steps.
        while ((first and (0x80 ushr (length - 1))) == 0) length += 1
        if (at + length > b.size) return null

        // For sizes the marker bit is masked off, so 0x81 yields length 1 and value 1.
        var value = if (keepMarker) first.toLong() else (first and (0xFF ushr length)).toLong()
        var allOnes = value == (0xFF ushr length).toLong()
        for (i in 1 until length) {
            val x = b[at + i].toInt() and 0xFF
            if (x != 0xFF) allOnes = false
            value = (value shl 8) or x.toLong()
        }
        // For example, a one-byte size 0xFF leaves 0x7F, which equals 0xFF ushr 1, so it reports
        // -1.
        return (if (!keepMarker && allOnes) -1L else value) to length
    }

    private fun matroska(b: ByteArray): Double? {
        // The walk only stops cleanly at Segment > Info and treats every
        // failure, running out of bytes included, as "no duration".
        val header = element(b, 0) ?: return null
        // A header of unknown size counts as empty, so Segment is looked for right after the
        // header's size field.
        val segment = element(
            b,
            header.data + header.size.toInt().coerceAtLeast(0),
        ) ?: return null
        if (segment.id != SEGMENT) return null

        var at = segment.data
        while (at < b.size) {
            val e = element(b, at) ?: return null
            when {
                e.id == INFO -> return info(b, e)
                // Reaching a Cluster before Info means no duration here.
                e.id == CLUSTER -> return null
                // An unknown size cannot be skipped.
                e.size < 0 -> return null
                else -> {
                    // Siblings are skipped by their declared size, and one that reaches past the
                    // buffer ends the walk.
                    val next = e.data + e.size
                    if (next > b.size) return null
                    at = next.toInt()
                }
            }
        }
        return null
    }

    private fun info(b: ByteArray, info: Element): Double? {
        var scale = 1_000_000L
        var duration: Double? = null
        // An Info of unknown size is read to the end of the buffer; otherwise reading stops at
        // Info's end or the buffer's end, whichever comes first.
        val end = if (info.size < 0) b.size else minOf(b.size.toLong(), info.data + info.size).toInt()
        var at = info.data
        while (at < end) {
            val e = element(b, at) ?: break
            // A child of unknown size, or one whose payload runs past the buffer, stops the scan,
            // and whatever was already read is kept.
            if (e.size < 0 || e.data + e.size > b.size) break
            val n = e.size.toInt()
            when (e.id) {
                // With the default scale of 1_000_000, a Duration of 5000.0 becomes 5 seconds.
                TIMECODE_SCALE -> scale = uint(b, e.data, n)
                DURATION -> duration = when (n) {
                    // Duration is a four- or eight-byte IEEE float; any other width leaves it
                    // null.
                    4 -> Float.fromBits(uint(b, e.data, 4).toInt()).toDouble()
                    8 -> Double.fromBits(uint(b, e.data, 8))
                    else -> null
                }
            }
            at = e.data + n
        }
        val d = duration ?: return null
        // Zero, negative, infinite and NaN results are not durations.
        val seconds = d * scale / 1_000_000_000
        return seconds.takeIf { it.isFinite() && it > 0.0 }
    }

    private fun uint(b: ByteArray, at: Int, n: Int): Long {
        var v = 0L
        // Reads n bytes as a big-endian number; with n above 8, earlier bytes are shifted out.
        repeat(n) { v = (v shl 8) or (b[at + it].toLong() and 0xFF) }
        return v
    }

    private fun mp4(b: ByteArray): Double? {
        // Starting at 4 leaves room for the box size field that comes before the type.
        var i = 4
        while (i <= b.size - 4) {
            val found = b[i] == 'm'.code.toByte() && b[i + 1] == 'v'.code.toByte() &&
                b[i + 2] == 'h'.code.toByte() && b[i + 3] == 'd'.code.toByte()
            if (found) {
                val size = uint(b, i - 4, 4)
                val at = i + 4
                // Only the two standard mvhd box sizes are read, and only when
                // the whole box lies inside the buffer.
                if ((size != 108L && size != 120L) || at + size - 8 > b.size) {
                    i += 1
                    continue
                }
                val version = b[at].toInt() and 0xFF
                // In version 0 the fields are 32-bit, so the scale sits 12 bytes into the payload
                // and the duration 16. Version 1 widens the time fields, which moves the scale to
                // 20 and puts an 8-byte duration at 24. Other versions fail the check below.
                val raw = if (version == 0) {
                    uint(b, at + 12, 4) to uint(b, at + 16, 4)
                } else if (version == 1) {
                    uint(b, at + 20, 4) to uint(b, at + 24, 8)
                } else {
                    0L to 0L
                }
                val (scale, duration) = raw
                // 0xFFFFFFFF is "duration unknown", not four billion seconds.
                if (scale > 0 && duration > 0 && duration != 0xFFFFFFFFL) return duration.toDouble() / scale
                // A rejected box does not end the search; scanning goes on for a later mvhd.
                i += 1
                continue
            }
            i += 1
        }
        return null
    }
}
