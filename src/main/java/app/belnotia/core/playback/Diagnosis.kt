/*
 * Pairs a failure kind with how certain the diagnosis is.
 */
package app.belnotia.core.playback

data class Diagnosis(val kind: FailureKind, val certainty: Certainty)
