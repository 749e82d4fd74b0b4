/*
 * RawInput is a sealed family of device observations, so a `when` over RawInput must handle every
 * variant. Key carries an already translated LogicalKey, so platform codes have to be mapped (for
 * example through Keymaps) before the event is built. Pointer, wheel, touch and text events carry
 * only their own raw data.
 */
package app.belnotia.core.input

/**
 * Raw, platform-agnostic input describing what the device observed.
 */
sealed interface RawInput {
    /**
     * Every variant overrides this, so consumers can order or time events without first matching
     * on their type.
     */
    val timestampMs: Long

    /** A canonical key event (keyboard, remote, gamepad). */
    data class Key(
        val key: LogicalKey,
        val phase: KeyPhase,
        val repeatCount: Int,
        override val timestampMs: Long,
    ) : RawInput

    /** Pointer moved to ([x], [y]). */
    data class PointerMove(val x: Float, val y: Float, override val timestampMs: Long) : RawInput

    /** Pointer pressed on the node identified by [targetId] (null if none). */
    data class PointerActivate(val targetId: String?, override val timestampMs: Long) : RawInput

    /** Cursor was shown or hidden. */
    data class CursorVisibility(val visible: Boolean, override val timestampMs: Long) : RawInput

    /** Pointer wheel / trackpad scroll by [deltaY]. */
    data class Wheel(val deltaY: Float, override val timestampMs: Long) : RawInput

    /** Touch started. */
    data class TouchStart(override val timestampMs: Long) : RawInput

    /** Text input. */
    data class Text(val text: String, override val timestampMs: Long) : RawInput
}
