/*
 * Checks ReleaseSignature.verify with a fresh P-256 key pair. A release signed over
 * ReleaseSignature.message passes. The same release without a signature, or with a signature that
 * is not Base64, is refused.
 */
package app.belnotia.home

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/** A build without a key, and a signature over other values, are UpdaterTest's. */
class ReleaseSignatureTest {
    @Test
    fun aMissingOrUnreadableSignatureRefusesTheRelease() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val r = PcRelease("0.3.0", "https://appvendor.example/s.exe", "ab".repeat(32), 1000, "0.1.0")
        val signed = r.copy(signature = Base64.getEncoder().encodeToString(
            Signature.getInstance("SHA256withECDSAinP1363Format").run { initSign(keys.private); update(ReleaseSignature.message(r)); sign() }))
        assertTrue(ReleaseSignature.verify(signed, keys.public))
        assertFalse(ReleaseSignature.verify(r, keys.public))
        assertFalse(ReleaseSignature.verify(signed.copy(signature = "not base64!"), keys.public))
    }
}
