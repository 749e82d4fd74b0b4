package app.belnotia.core.input

/** Whether a [RawInput.Key] is a press or a release. */
enum class KeyPhase { Down, Up }
