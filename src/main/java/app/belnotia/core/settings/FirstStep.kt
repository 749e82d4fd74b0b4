package app.belnotia.core.settings

/**
 * Un paso del guion de primer uso. [label] y [hint] van listos para el TTS.
 * [done] dice si el paso ya está conseguido.
 */
class FirstStep(
    val id: String,
    val label: String,
    val hint: String,
    val done: Boolean,
)
