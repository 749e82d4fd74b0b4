package app.belnotia.home

/** Tone-mapping method for HDR sources. */
enum class ToneMap { PLACEBO, ZSCALE, NONE }
