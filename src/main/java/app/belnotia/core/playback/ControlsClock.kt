/*
 * Decides when on-screen playback controls may hide, using timestamps the caller passes in rather
 * than reading any clock itself. Each event method moves dueAt, and the caller polls due with a
 * hold flag. A hold only pauses hiding, and releasing it pushes the deadline out. Flags for
 * browsing and an active hold, plus the last resume time, carry state between calls, so the order
 * of events changes the deadlines that follow.
 */
package app.belnotia.core.playback

/**
 * El reloj de los controles, en puro.
 *
 * Cada señal vuelve a armar un plazo de quietud; mientras algo retiene los controles no se
 * ocultan, y al soltarse el plazo se estira si hace falta.
 */
class ControlsClock {

    /** Momento a partir del cual los controles pueden ocultarse. */
    var dueAt: Long = 0L
        private set

    /**
     * Stays true while due is called with hold set, so that the first unheld call extends the
     * deadline exactly once.
     */
    private var holding = false
    /**
     * Once a focus-moving key arrives this stays true; only shown clears it.
     */
    private var browsing = false
    /**
     * Starts far in the past so that the first key is never taken as part of a resume.
     */
    private var resumedAt = -1_000_000L

    /** La barra recién apareció. */
    fun shown(now: Long) { browsing = false; holding = false; dueAt = now + IDLE_MS }

    /**
     * Una tecla. Si mueve el foco, se pasa a modo de navegación y el plazo pasa a ser el de
     * [BROWSE_MS]; si no, el de [IDLE_MS].
     */
    fun key(now: Long, moves: Boolean) {
        if (moves) browsing = true
        // la tecla que acompaña al resume no arma plazo: el resume ya lo dio.
        if (now - resumedAt in 0..SAME_PRESS_MS) return
        dueAt = now + if (browsing) BROWSE_MS else IDLE_MS
    }

    /** La reproducción volvió: plazo corto. */
    fun resumed(now: Long) { resumedAt = now; dueAt = now + AFTER_PLAY_MS }

    /** Movimiento del puntero: el plazo se alarga, nunca se acorta. */
    fun pointer(now: Long) { dueAt = maxOf(dueAt, now + POINTER_REST_MS) }

    /**
     * ¿Ya hay que ocultar? Mientras [hold] sea true, nunca; al soltarse, el plazo se extiende al
     * menos [AFTER_PLAY_MS].
     */
    fun due(now: Long, hold: Boolean): Boolean {
        if (hold) { holding = true; return false }
        // Example: a hold released at 10000 with dueAt 9000 gives dueAt 11500, so the controls
        // stay 1.5 s after the hold ends.
        if (holding) { holding = false; dueAt = maxOf(dueAt, now + AFTER_PLAY_MS) }
        return now >= dueAt
    }

    /**
     * In zapBannerUntil, tuning at 0 with no picture gives 10000, and a picture at 4000 gives
     * 6500.
     */
    companion object {
        /** El reposo de los controles. */
        const val IDLE_MS = 3500L
        /** El reposo mientras se navega con las flechas. */
        const val BROWSE_MS = 5000L
        /** Tras reanudar o soltar una retención. */
        const val AFTER_PLAY_MS = 1500L
        /** Mínimo de reposo tras mover el puntero. */
        const val POINTER_REST_MS = 2000L
        /** Lo que queda el cartel del canal nuevo tras verse la imagen. */
        const val ZAP_BANNER_MS = 2500L
        /** Lo que queda el cartel del canal nuevo si la imagen no llega. */
        const val ZAP_BANNER_WAIT_MS = 10_000L
        const val SEEK_STRIP_LINGER_MS = 1_200L
        /** Duración de la entrada. */
        const val IN_MS = 220
        /** Duración de la salida. */
        const val OUT_MS = 300
        const val BAR_TRAVEL_PX = 24
        const val TOP_TRAVEL_PX = 16

        /**
         * Hasta cuándo se muestra el cartel del canal que entra: desde que se vio la imagen, o,
         * si todavía no se vio, desde que se sintonizó con una espera más larga.
         */
        fun zapBannerUntil(tunedAt: Long, pictureAt: Long?): Long =
            if (pictureAt == null) tunedAt + ZAP_BANNER_WAIT_MS else pictureAt + ZAP_BANNER_MS

        /**
         * Back oculta primero los controles sólo si están a la vista y ya se vio la imagen.
         */
        fun backHidesFirst(chromeShown: Boolean, pictureSeen: Boolean): Boolean =
            chromeShown && pictureSeen

        /**
         * Duración del fade según la distancia a recorrer, proporcional a [ms] y entre 1 y [ms].
         */
        fun fadeMs(from: Float, to: Float, ms: Int): Int =
            kotlin.math.round(kotlin.math.abs(to - from) * ms).toInt().coerceIn(1, ms)

        /**
         * A key within this window after a resume counts as the same press and leaves the deadline
         * alone.
         */
        private const val SAME_PRESS_MS = 100L
    }
}
