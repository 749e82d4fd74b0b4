/*
 * Carries a 16-byte key one way and an invite text the other, each sealed to the receiver's P-256
 * public key. The receiver makes a pair with newPair and shows publicKey and check. The sender
 * passes that string to seal or sealInvite. The receiver opens the result with the same pair. Both
 * paths share sealBytes and openBytes and differ only in the label.
 */
package app.belnotia.core.sync

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Sealing data to a public key on curve P-256: a fresh ephemeral key pair is
 * made for each seal, the ECDH shared secret is hashed with SHA-256 after a
 * context label, and its first 16 bytes key AES-GCM. A seal reads
 * "v1." + ephemeral public key + "." + iv followed by the ciphertext.
 */
object JoinSeal {
    /**
     * A seal made under one label derives a different AES key under the other. Its GCM tag check
     * then fails, so opening it with the wrong function returns null.
     */
    private const val JOIN = "vela-join-v1"
    private const val INVITE = "belnotia-invite-v1"

    fun newPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()

    /** The public key for showing: 65 bytes, uncompressed point. */
    fun publicKey(pair: KeyPair): String =
        b64(raw(pair.public))

    /**
     * A four-digit check derived from a public key, for comparing by eye on
     * both sides.
     */
    fun check(publicKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(unb64(publicKey))
        var n = 0L
        // Reads the first four digest bytes as an unsigned big-endian number. For example, bytes
        // 00 00 01 02 give 258, shown as "0258".
        for (b in digest.take(4)) n = n * 256 + (b.toLong() and 0xff)
        return (n % 10_000).toString().padStart(4, '0')
    }

    /** Seals [key] to the asker's public key. */
    fun seal(askerPublic: String, key: ByteArray): String =
        sealBytes(askerPublic, key, JOIN)

    /** Opens a key sealed to my public key, or null if it does not open or is not 16 bytes. */
    fun open(pair: KeyPair, answer: String): ByteArray? =
        openBytes(pair, answer, JOIN)?.takeIf { it.size == 16 }

    /** Opens the seal that carries the invite text. */
    fun openInvite(pair: KeyPair, sealed: String): String? =
        openBytes(pair, sealed, INVITE)?.toString(Charsets.UTF_8)

    /** Seals an invite text to the TV's public key. */
    fun sealInvite(tvPublic: String, text: String): String =
        sealBytes(tvPublic, text.toByteArray(), INVITE)

    private fun sealBytes(theirPublic: String, bytes: ByteArray, label: String): String {
        // A fresh pair per seal means only the holder of the receiver's private key can rebuild
        // the secret. The ephemeral public half travels in the seal.
        val pair = newPair()
        val key = aesKey(pair.private, publicFrom(unb64(theirPublic), pair.public), label)
        // The IV goes in front of the ciphertext and its 128-bit tag, so openBytes can split the
        // blob at byte 12.
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // "v1." - ephemeral key - iv+ciphertext.
        return "v1." + b64(raw(pair.public)) + "." + b64(iv + cipher.doFinal(bytes))
    }

    /**
     * Any failure throws inside runCatching and becomes null. This covers a wrong part count or
     * prefix, bad Base64, a bad point, a blob under 12 bytes, or a tag mismatch.
     */
    private fun openBytes(pair: KeyPair, sealed: String, label: String): ByteArray? = runCatching {
        val parts = sealed.split('.')
        require(parts.size == 3 && parts[0] == "v1")
        val blob = unb64(parts[2])
        val key = aesKey(
            pair.private,
            publicFrom(unb64(parts[1]), pair.public),
            label,
        )
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
            doFinal(blob, 12, blob.size - 12)
        }
    }.getOrNull()

    /**
     * Produces the 65-byte form that publicFrom checks for.
     */
    private fun raw(pub: PublicKey): ByteArray {
        val w = (pub as ECPublicKey).w
        return byteArrayOf(4) + fixed(w.affineX) + fixed(w.affineY)
    }

    private fun fixed(n: BigInteger): ByteArray {
        val b = n.toByteArray()
        // toByteArray is signed and minimal. An x with its top bit set gives 33 bytes with a
        // leading zero sign byte, dropped here. An x with a leading zero byte gives 31 bytes,
        // left-padded with zeros.
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size) // leading sign byte
            else -> ByteArray(32 - b.size) + b
        }
    }

    /** Rebuilds a public key from its uncompressed point, on the curve of [like]. */
    private fun publicFrom(raw: ByteArray, like: PublicKey): PublicKey {
        require(raw.size == 65 && raw[0] == 4.toByte())
        val point = ECPoint(
            BigInteger(1, raw.copyOfRange(1, 33)),
            BigInteger(1, raw.copyOfRange(33, 65)),
        )
        return KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(point, (like as ECPublicKey).params)
        )
    }

    private fun aesKey(mine: PrivateKey, theirs: PublicKey, label: String): SecretKeySpec {
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(mine)
            // The sealer (ephemeral private, receiver public) and the opener (own private,
            // ephemeral public) reach the same secret. Both therefore derive the same key.
            doPhase(theirs, true)
            generateSecret() // raw x of the shared point: both sides, identical
        }
        return SecretKeySpec(
            MessageDigest.getInstance("SHA-256").digest(label.toByteArray() + secret).copyOf(16),
            "AES",
        )
    }

    /**
     * Standard Base64 never contains '.', so openBytes can split a seal on it unambiguously.
     */
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun unb64(s: String) = Base64.getDecoder().decode(s)
}
