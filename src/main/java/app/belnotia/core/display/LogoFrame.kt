/*
 * Finds the visible mark in a logo bitmap of packed ARGB pixels and lays it out centred in a tile.
 * analyze first asks flatBorder for a near-uniform opaque border colour. It then scans every pixel
 * for ink bounds. Without a border it also weighs dark against light ink to decide whether a light
 * tile goes behind the mark. place scales the resulting bounds into the tile's safe area.
 */
package app.belnotia.core.display

/** Pure, bounded layout for a logo asset inside a tile. */
object LogoFrame {
    class Frame(val left: Int, val top: Int, val right: Int, val bottom: Int, val background: Int?)

    const val MAX_WIDTH = 0.80f
    const val MAX_HEIGHT = 0.68f
    const val LIGHT_TILE = 0xFFE9E7E2.toInt()
    private const val NEAR = 28
    private const val DARK_INK = 0.06
    private const val LIGHT_INK = 0.60
    private const val DARK_SHARE = 0.15
    private const val LIGHT_SHARE = 0.15

    /** Returns the opaque mark bounds from packed ARGB pixels, with the tile colour to draw behind it, if any. */
    fun analyze(argb: IntArray, width: Int, height: Int): Frame? {
        // Images smaller than 4x4, or arrays shorter than width times height, give no frame.
        if (width < 4 || height < 4 || argb.size < width * height) return null
        // Bounds start inverted so the first ink pixel sets them, and right stays -1 when no ink
        // is found.
        var left = width; var top = height; var right = -1; var bottom = -1
        var dark = 0.0; var light = 0.0; var total = 0.0
        val background = flatBorder(argb, width, height)
        var transparent = 0
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                val p = argb[row + x]
                if (alpha(p) < 16) transparent++
                // A near-flat opaque border is treated as a matte: pixels close to its colour are not ink.
                val ink = if (background != null) alpha(p) >= 128 && !near(p, background) else alpha(p) > 24
                if (ink) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                    if (background == null) {
                        val w = alpha(p) / 255.0
                        val l = luminance(p)
                        total += w
                        // Ink is weighted by alpha, and mid luminance between 0.06 and 0.60 counts
                        // only toward the total.
                        if (l < DARK_INK) dark += w else if (l > LIGHT_INK) light += w
                    }
                }
            }
        }
        if (right < 0) return null
        // More than a tenth of pixels with alpha below 16 marks a transparent asset, for example
        // over 1000 of a 100x100 image.
        val hasAlphaMatte = transparent > width * height / 10
        // Mostly dark ink on a transparent asset gets a light tile behind it.
        val tile = background ?: LIGHT_TILE.takeIf { hasAlphaMatte && total > 0.0 && dark / total >= DARK_SHARE && light / total < LIGHT_SHARE }
        // Right and bottom become exclusive edges.
        return Frame(left, top, right + 1, bottom + 1, tile)
    }

    /** [left, top, right, bottom] in tile units after fitting inside a safe artwork area. */
    fun place(frame: Frame, tileWidth: Float, tileHeight: Float, maxScale: Float = 3f): FloatArray {
        val iw = (frame.right - frame.left).toFloat(); val ih = (frame.bottom - frame.top).toFloat()
        // For example, a 50x50 mark in a 200x100 tile gives min(3.2, 1.36, 3) = 1.36, so it is
        // drawn 68x68 at (66, 16).
        val scale = minOf(tileWidth * MAX_WIDTH / iw, tileHeight * MAX_HEIGHT / ih, maxScale)
        val w = iw * scale; val h = ih * scale
        val x = (tileWidth - w) / 2f; val y = (tileHeight - h) / 2f
        return floatArrayOf(x, y, x + w, y + h)
    }

    private fun flatBorder(argb: IntArray, w: Int, h: Int): Int? {
        val edge = ArrayList<Int>(2 * (w + h))
        for (x in 0 until w) { edge += argb[x]; edge += argb[(h - 1) * w + x] }
        for (y in 1 until h - 1) { edge += argb[y * w]; edge += argb[y * w + w - 1] }
        // Edge holds both full rows plus the side columns without corners, and at least 90% of
        // these pixels must have alpha of 250 or more.
        if (edge.count { alpha(it) >= 250 } < edge.size * 9 / 10) return null
        // Colours are bucketed by the high four bits of each channel, with alpha dropped, and the
        // most common bucket is taken.
        val dominant = edge.groupingBy { it and 0xF0F0F0 }.eachCountTo(HashMap()).maxByOrNull { it.value }?.key ?: return null
        val members = edge.filter { it and 0xF0F0F0 == dominant }
        // The border colour is the per-channel average of that bucket's pixels, with alpha forced
        // to opaque.
        val c = (0xFF shl 24) or ((members.sumOf { it shr 16 and 0xFF } / members.size) shl 16) or
            ((members.sumOf { it shr 8 and 0xFF } / members.size) shl 8) or (members.sumOf { it and 0xFF } / members.size)
        // The average is accepted only if at least 85% of all edge pixels lie near it.
        return c.takeIf { background -> edge.count { near(it, background) } >= edge.size * 85 / 100 }
    }

    private fun alpha(p: Int) = p ushr 24 and 0xFF
    /**
     * Alpha is ignored, and each colour channel must differ by at most 28.
     */
    private fun near(a: Int, b: Int) =
        kotlin.math.abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF)) <= NEAR &&
            kotlin.math.abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF)) <= NEAR &&
            kotlin.math.abs((a and 0xFF) - (b and 0xFF)) <= NEAR
    private fun luminance(p: Int): Double {
        fun ch(v: Int) = v / 255.0
        // This is standard sRGB linearisation, so the weighted sum is relative luminance, from 0
        // for black to 1 for white.
        fun linear(v: Double) = if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
        return 0.2126 * linear(ch(p shr 16 and 0xFF)) + 0.7152 * linear(ch(p shr 8 and 0xFF)) + 0.0722 * linear(ch(p and 0xFF))
    }
}
