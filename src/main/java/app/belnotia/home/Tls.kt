/*
 * The agent's TLS identity: an EC P-256 key and a self-signed certificate that the TVs pin by
 * the SHA-256 of its DER. The same key signs the RTC proof, so it must never change silently:
 * changing it breaks every pairing.
 */
package app.belnotia.home

import app.belnotia.core.security.Sha256
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Tls(val key: PrivateKey, val certificate: X509Certificate) {
    /** El pin: SHA-256 del DER del certificado, en hex minúsculo. */
    val fingerprint: String = fingerprintOf(certificate.encoded)

    private val context: SSLContext by lazy {
        // An in-memory PKCS12 store holds the one key and its certificate for the key manager.
        val pass = CharArray(0)
        val ks = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("home", key, pass, arrayOf(certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /** Server-side context presenting this certificate. */
    fun sslContext(): SSLContext = context

    companion object {
        private const val KEY_FILE = "tls-key.der"
        private const val CERT_FILE = "tls-cert.der"
        private const val YEARS = 50L

        /**
         * La identidad guardada en [dir] (`tls-key.der` PKCS#8, `tls-cert.der` X.509), o una nueva
         * con [serverId] en el nombre si no hay ninguna.
         */
        fun loadOrCreate(dir: Path, serverId: String): Tls {
            val keyFile = dir.resolve(KEY_FILE)
            val certFile = dir.resolve(CERT_FILE)
            if (Files.isRegularFile(keyFile) || Files.isRegularFile(certFile)) {
                val loaded = runCatching { load(Files.readAllBytes(keyFile), Files.readAllBytes(certFile)) }
                loaded.getOrNull()?.let { return it }
                // Only an unreadable identity is replaced.
                Log.warn("TLS identity in $dir cannot be read (${loaded.exceptionOrNull()}): a new one is made, TVs must pair again")
            }
            val t = create("Belnotia en casa $serverId")
            StateStore.write(keyFile, t.key.encoded)
            StateStore.write(certFile, t.certificate.encoded)
            Log.info("TLS identity created, certificate ${t.fingerprint.take(16)}…")
            return t
        }

        /** Una identidad nueva, sólo en memoria: clave EC P-256 y certificado autofirmado. */
        fun create(commonName: String): Tls {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val name = X500Name("CN=" + commonName.replace(Regex("[,+=\"\\\\<>;#]"), " "))
            val now = System.currentTimeMillis()
            // A day back absorbs clock skew; the pin, not the dates, is what the TVs trust.
            val from = Date(now - 86_400_000L)
            val until = Date(now + YEARS * 365 * 86_400_000L)
            val serial = BigInteger(63, SecureRandom())
            val holder = JcaX509v3CertificateBuilder(name, serial, from, until, name, pair.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            return Tls(pair.private, JcaX509CertificateConverter().getCertificate(holder))
        }

        fun fingerprintOf(der: ByteArray): String = Sha256.hex(der)

        private fun load(keyDer: ByteArray, certDer: ByteArray): Tls {
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(keyDer))
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(certDer)) as X509Certificate
            return Tls(key, cert)
        }
    }
}
