/*
 * Decides who handles a key or touch in the player, given a phase derived from the picture and
 * error flags. While playing, gate acts on every key. After a failure, only channel keys act, and
 * only on live. During loading, leave keys go elsewhere, Stop acts, zap keys act on live, and the
 * rest are swallowed. Touches open controls only while playing.
 */
package app.belnotia.core.playback

import app.belnotia.core.input.LogicalKey

object PlayerInput {
    /** Qué hacer con una tecla según la fase del reproductor. */
    enum class Gate {
        /** Es del reproductor: actúa. */
        ACT,

        /** Se traga en silencio. */
        IGNORE,

        /** La maneja otro, no el reproductor. */
        ELSEWHERE,
    }

    /**
     * Checked before Stop and ZAP, so these keys always go elsewhere while loading.
     */
    private val LEAVE = setOf(
        LogicalKey.Back,
        LogicalKey.Escape,
        LogicalKey.GamepadB,
        LogicalKey.Backspace,
    )

    /** Las teclas que cambian de canal. */
    private val CHANNEL = setOf(
        LogicalKey.ChannelUp,
        LogicalKey.ChannelDown,
        LogicalKey.PageUp,
        LogicalKey.PageDown,
    )
    /**
     * Holds every CHANNEL key plus arrows, skip, shoulder, last-channel and digit keys.
     */
    private val ZAP = CHANNEL + setOf(
        LogicalKey.Up,
        LogicalKey.Down,
        LogicalKey.Next,
        LogicalKey.Previous,
        LogicalKey.GamepadL1,
        LogicalKey.GamepadR1,
        LogicalKey.LastChannel,
        LogicalKey.Digit0,
        LogicalKey.Digit1,
        LogicalKey.Digit2,
        LogicalKey.Digit3,
        LogicalKey.Digit4,
        LogicalKey.Digit5,
        LogicalKey.Digit6,
        LogicalKey.Digit7,
        LogicalKey.Digit8,
        LogicalKey.Digit9,
    )

    /** En qué fase está el reproductor. */
    enum class Phase { LOADING, PLAYING, FAILED }

    /** El error manda sobre todo; sin imagen todavía se está cargando. */
    fun phase(pictureSeen: Boolean, errorShown: Boolean): Phase = when {
        // An error wins even after a picture was seen.
        errorShown -> Phase.FAILED
        !pictureSeen -> Phase.LOADING
        else -> Phase.PLAYING
    }

    fun gate(phase: Phase, live: Boolean, key: LogicalKey?): Gate {
        // A null key goes elsewhere in every phase.
        if (key == null) return Gate.ELSEWHERE // sin tecla lógica: no es del reproductor
        return when (phase) {
            Phase.PLAYING -> Gate.ACT
            Phase.FAILED -> if (live && key in CHANNEL) Gate.ACT else Gate.ELSEWHERE
            Phase.LOADING -> when {
                key in LEAVE -> Gate.ELSEWHERE // salir siempre lo maneja otro
                key == LogicalKey.Stop -> Gate.ACT
                live && key in ZAP -> Gate.ACT // en vivo se puede cambiar de canal durante la carga
                else -> Gate.IGNORE
            }
        }
    }

    /** Los toques solo abren controles mientras se reproduce. */
    fun pointerOpens(phase: Phase): Boolean = phase == Phase.PLAYING
}
