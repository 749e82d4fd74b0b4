/*
 * Immutable audio stream description: index, codec, channels, bitrate and language.
 */
package app.belnotia.home

data class AudioStream(val index: Int, val codec: String, val channels: Int, val bitrate: Long, val language: String)
