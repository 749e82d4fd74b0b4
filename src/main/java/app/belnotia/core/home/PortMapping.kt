/*
 * Provides big-endian encoders and decoders for 16- and 32-bit unsigned values shared by the PCP
 * code; the decoders mask each byte to stay unsigned.
 */
package app.belnotia.core.home

internal fun u16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), v.toByte())
internal fun u32(v: Long): ByteArray = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
internal fun u16(b: ByteArray, i: Int): Int = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
internal fun u32(b: ByteArray, i: Int): Long = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()
