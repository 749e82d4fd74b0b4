package app.belnotia.core.input

/**
 * Every timing and distance threshold the input router uses, as named values.
 */
data class RouterConfig(
    /** How long a key must be held to count as a long press. */
    val longPressMs: Long = 550L,
    val repeatIntervalMs: Long = 50L,
    /** Window within which a repeated event is treated as a duplicate. */
    val duplicateWindowMs: Long = 40L,
    /** Pointer movement needed before it counts as an intent to move. */
    val pointerIntentThresholdPx: Float = 6f,
    val wheelUnitsPerStep: Float = 100f,
    /** Digit accumulation window for channel-number entry. */
    val channelNumberTimeoutMs: Long = 1500L,
    val maxChannelDigits: Int = 5,
    /** Whether the first directional key may restore focus. */
    val firstDirectionalKeyRestoresFocus: Boolean = true,
)
