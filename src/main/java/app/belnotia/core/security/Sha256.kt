/*
 * SHA-256 over bytes, as raw digest or lowercase hex; a thin wrapper over the JDK MessageDigest so
 * pairing commits and codes come out bit for bit the same on the TV and on the PC.
 */
package app.belnotia.core.security

import java.security.MessageDigest

object Sha256 {
    /** Los 32 bytes del resumen. */
    fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** El resumen en 64 caracteres hex minúsculos. */
    fun hex(bytes: ByteArray): String =
        digest(bytes).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
}
