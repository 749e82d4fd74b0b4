package app.belnotia.core.input

/** Input modality. */
enum class Modality {
    /** Arrow keys / D-pad. */
    Directional,
    /** Pointer. */
    Pointer,
    /** Touch. */
    Touch,
}
