/*
 * Chooses a display mode whose refresh rate is a whole multiple of a video frame rate, always
 * keeping the current resolution. available reports whether that resolution offers more than one
 * rate once rates are rounded to 0.01 Hz. pick scores each same-size mode by its relative distance
 * from the nearest multiple and prefers the lowest error.
 */
package app.belnotia.core.display

import kotlin.math.abs
import kotlin.math.round

/** Pure selection of an exact display cadence for a source frame rate. */
object FrameRateMatch {
    class Mode(val id: Int, val width: Int, val height: Int, val hz: Float)

    private const val TOLERANCE = 0.0015f

    fun available(modes: List<Mode>, current: Mode): Boolean =
        modes.filter { it.width == current.width && it.height == current.height }
            .map { round(it.hz * 100) }
            .distinct().size > 1

    fun pick(fps: Float, modes: List<Mode>, current: Mode): Mode? {
        if (fps !in 10f..125f) return null
        val candidates = (modes + current)
            .distinctBy { it.id }
            .filter { it.width == current.width && it.height == current.height }
            .mapNotNull { mode ->
                val ratio = mode.hz / fps
                val multiple = round(ratio)
                if (multiple < 1f) return@mapNotNull null
                // For example, 23.976 fps on 24 Hz gives ratio 1.001, multiple 1 and error 0.001,
                // which is within tolerance.
                val error = abs(ratio - multiple) / multiple
                if (error <= TOLERANCE) mode to error else null
            }
        val bestError = candidates.minOfOrNull { it.second } ?: return null
        val best = candidates.filter { it.second - bestError < 0.0002f }.map { it.first }
        // Among near-equal errors the current mode wins only if it also has the highest rate,
        // otherwise the fastest mode is returned.
        return best.firstOrNull { it.id == current.id && it.hz >= best.maxOf(Mode::hz) }
            ?: best.maxByOrNull(Mode::hz)
    }
}
