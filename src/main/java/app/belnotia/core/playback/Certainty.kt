/*
 * How firmly a diagnosis was established: confirmed, inferred or unknown.
 */
package app.belnotia.core.playback

enum class Certainty { CONFIRMED, INFERRED, UNKNOWN }
