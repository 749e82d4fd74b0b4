/*
 * Immutable audio choice: stream index, copy flag, channel count and kbps.
 */
package app.belnotia.home

data class AudioPlan(val index: Int, val copy: Boolean, val channels: Int, val kbps: Int)
