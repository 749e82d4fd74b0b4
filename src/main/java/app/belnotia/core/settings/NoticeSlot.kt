/*
 * Keeps a count of each holder of the notice box and the time of the last key, so speech waits its
 * turn. take and release change the counts and fire onTaken or onFree; wait combines the holders
 * and the quiet period into a delay, and free checks that the delay is zero.
 */
package app.belnotia.core.settings

/**
 * La caja de aviso, en palabras: lleva la cuenta de quién ocupa el sitio y de la
 * última tecla, para que el habla no pise a nadie. Cada ocupante va por su cuenta
 * y puede coger el sitio varias veces. [onFree] llama cuando la caja se queda sin
 * nadie.
 */
class NoticeSlot {
    /**
     * Count per holder, so a holder that took the slot twice must release it twice.
     */
    private val held = HashMap<String, Int>()
    /**
     * Starts far in the past, so that before any key wait returns 0 on an empty slot; halving it
     * keeps now - keyAt from overflowing.
     */
    private var keyAt = Long.MIN_VALUE / 2

    /** Llamado al quedarse sin nadie. */
    var onFree: (() -> Unit)? = null

    /** Llamado al coger algún sitio. */
    var onTaken: (() -> Unit)? = null

    /** Coge el sitio de [who]. */
    fun take(who: String) {
        held[who] = (held[who] ?: 0) + 1
        onTaken?.invoke()
    }

    /** Suelta el sitio de [who]. No pasa nada si no lo tenía. */
    fun release(who: String) {
        val n = held[who] ?: return
        // Removing the entry at the last release keeps holders and isEmpty true to the real
        // holders.
        if (n <= 1) held.remove(who) else held[who] = n - 1
        if (held.isEmpty()) onFree?.invoke()
    }

    /** Anota cuándo se ha metido una tecla. */
    fun key(now: Long) { keyAt = now }

    /** Quién ocupa el sitio ahora. */
    val holders: Set<String> get() = held.keys

    /**
     * Cuánto hay que esperar antes de hablar, en milisegundos; -1 si el sitio no
     * está libre y no sirve esperar. El número de canal ignora al reproductor y no
     * espera tras una tecla.
     */
    fun wait(now: Long, place: SuggestPlace? = null): Long {
        if (place == SuggestPlace.CHANNEL_NUMBER) {
            // The player alone does not block a channel number; any other holder gives -1.
            return if (held.keys.any { it != PLAYER }) -1 else 0
        }
        if (held.isNotEmpty()) return -1
        // With a key at 1000 and now at 1500, the wait is 2000 - 500 = 1500 ms; from 3000 on, it
        // is 0.
        return maxOf(0, QUIET_MS - (now - keyAt))
    }

    /** Si el sitio está libre y hablar ya no pisa a nadie. */
    fun free(now: Long, place: SuggestPlace? = null): Boolean = wait(now, place) == 0L

    companion object {
        /** Lo que se aguanta callado tras una tecla antes de volver a hablar. */
        const val QUIET_MS = 2000L

        /** El ocupante del reproductor. */
        const val PLAYER = "player"
    }
}
