/*
 * The release veto: a manifest is offered or installed only if it carries a valid signature made
 * with the release key built into the program. The update server only supplies text; trust comes
 * from the key. A build without a key refuses every release.
 *
 * What the signing tool signs (P-256, SHA256withECDSA), UTF-8, one field a line, each ending in
 * "\n", in this order:
 *
 *     belnotia-pc-release-v1
 *     version=<version>
 *     installer=<installer URL>
 *     sha256=<64 lowercase hex>
 *     size=<bytes, decimal>
 *     minVersion=<minVersion, "0.0.0" when the manifest has none>
 *
 * The manifest's "signature" is the standard Base64 of the raw 64-byte r‖s. Date and notes are
 * not signed: Updater trusts nothing in them.
 */
package app.belnotia.home

import app.belnotia.core.license.EcdsaSignature
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Firma de las versiones del programa del PC. */
object ReleaseSignature {
    /**
     * The release public key, Base64 of its X.509 SubjectPublicKeyInfo. Empty in this build:
     * the release build sets it, and without it no update is ever installed.
     */
    private const val KEY_X509 = ""

    /** La clave pública de las versiones; null si este binario no la trae. */
    val KEY: PublicKey? = KEY_X509.takeIf { it.isNotEmpty() }?.let { k ->
        runCatching { KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(k))) }.getOrNull()
    }

    /** The bytes the signature covers (see the header). */
    fun message(r: PcRelease): ByteArray =
        ("belnotia-pc-release-v1\n" +
            "version=${r.version}\n" +
            "installer=${r.installer}\n" +
            "sha256=${r.sha256}\n" +
            "size=${r.size}\n" +
            "minVersion=${r.minVersion}\n").toByteArray(StandardCharsets.UTF_8)

    /** True only with a key, a signature, and the signature valid for [r]. Never throws. */
    fun verify(r: PcRelease, key: PublicKey?): Boolean {
        if (key == null) return false
        val sig = r.signature ?: return false
        return runCatching {
            val raw = Base64.getDecoder().decode(sig.trim())
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(message(r))
                verify(EcdsaSignature.rawToDer(raw))
            }
        }.getOrDefault(false)
    }
}
