/*
 * Checks a certificate-pinned ECDSA signature: verify hashes the certificate against the pin,
 * confirms the key bytes lie inside it, then checks the signature after der rewrites raw r||s into
 * the DER form that the JCA Signature API expects.
 */
package app.belnotia.core.home

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

object RtcProof {
    /**
     * Verify an `rtcProof`: the SHA-256 of the DER `cert` matches the claimed `pin` (hex, case and colons
     * ignored), `spki` occurs inside the cert, and `sig` is the ECDSA signature (IEEE P1363, r||s, 64 bytes)
     * over `message` by that key. Any failure returns false (never throws). Pure — no android deps.
     */
    fun verify(pin: String, cert: ByteArray, spki: ByteArray, sig: ByteArray, message: String): Boolean {
        return try {
            val certPin = MessageDigest.getInstance("SHA-256").digest(cert)
                .joinToString("") { "%02x".format(it) }
            // The pin is normalized before comparison, so "AB:CD:…" becomes "abcd…", to match the
            // 64 lowercase hex characters.
            if (certPin != pin.lowercase(Locale.ROOT).replace(":", "")) return false
            // The size check runs before der, because der reads exactly bytes 0..63.
            if (!contains(cert, spki) || sig.size != 64) return false
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
            val verifier = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(key)
                update(message.encodeToByteArray())
            }
            verifier.verify(der(sig))
        } catch (e: Throwable) {
            false
        }
    }

    private fun contains(hay: ByteArray, needle: ByteArray): Boolean {
        // An empty needle returns false rather than matching trivially.
        if (needle.isEmpty() || needle.size > hay.size) return false
        // This is a plain scan, and the last possible start index is hay.size - needle.size.
        outer@ for (i in 0..(hay.size - needle.size)) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return true
        }
        return false
    }

    /** IEEE P1363 (64 bytes: r||s) -> ASN.1 DER SEQUENCE{ INTEGER r, INTEGER s }. */
    fun der(p1363: ByteArray): ByteArray {
        val r = derInt(p1363.copyOfRange(0, 32))
        val s = derInt(p1363.copyOfRange(32, 64))
        return ByteArrayOutputStream().apply {
            write(0x30)
            // A single length byte is enough: each INTEGER is at most 35 bytes, so the total stays
            // at or below 70, which is under DER's short-form limit of 128.
            write(r.size + s.size)
            write(r)
            write(s)
        }.toByteArray()
    }

    private fun derInt(x: ByteArray): ByteArray {
        var i = 0
        // Leading zeros are stripped, but at least one byte is kept, so a zero value encodes as 02
        // 01 00.
        while (i < x.size - 1 && x[i].toInt() == 0) i++
        val v = x.copyOfRange(i, x.size)
        // A 0 is prepended when the high bit is set so the INTEGER stays positive; for example, r
        // starting 0x9A becomes 00 9A… with a 33-byte body.
        val body = if ((v[0].toInt() and 0x80) != 0) byteArrayOf(0) + v else v
        return byteArrayOf(0x02, body.size.toByte()) + body
    }
}
