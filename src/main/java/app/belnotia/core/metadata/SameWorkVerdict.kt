package app.belnotia.core.metadata

/** Whether a catalog record and the file it matched are one work, different works, or undecided. */
enum class SameWorkVerdict { SAME, DIFFERENT, UNKNOWN }
