/*
 * Splits, decodes and verifies signed licence tokens and builds their payload bytes. verified runs
 * parts, then the signature check, then claims, and returns null at any failed step; payload and
 * encode are the inverse, used when a token is produced.
 */
package app.belnotia.core.license

import kotlin.io.encoding.Base64

/**
 * Format base64url(payload) + `.` + base64url(signature64). The payload is the
 * `|`-joined fields, starting with `vela1`, without escaping.
 */
object LicenseToken {
    private const val VERSION = "vela1"
    private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    fun parts(token: String): Pair<ByteArray, ByteArray>? {
        val dot = token.indexOf('.')
        // Requires exactly one dot with text on both sides, so "a.b.c", ".b" and "a." are
        // rejected.
        if (dot <= 0 || dot == token.lastIndex || token.indexOf('.', dot + 1) >= 0) return null
        return runCatching {
            b64.decode(token.substring(0, dot)) to b64.decode(token.substring(dot + 1))
        }.getOrNull()
    }

    fun claims(payload: ByteArray): LicenseClaims? {
        val f = payload.decodeToString().split('|')
        // Nine fields are required, so a field containing '|' shifts the count and the payload is
        // refused.
        if (f.size != 9 || f[0] != VERSION) return null
        val seats = f[4].toIntOrNull() ?: return null
        val paid = f[6].toLongOrNull() ?: return null
        val iat = f[7].toLongOrNull() ?: return null
        val exp = f[8].toLongOrNull() ?: return null
        if (f[1].isEmpty() || f[3].isEmpty() || seats < 1 || exp <= iat) return null
        // Fields arrive in seconds and become milliseconds here; payload divides back, dropping
        // any sub-second part.
        return LicenseClaims(
            account = f[1],
            accountLabel = f[2],
            device = f[3],
            seats = seats,
            plan = f[5],
            paidUntilMs = paid * 1000,
            issuedAtMs = iat * 1000,
            expiresAtMs = exp * 1000,
        )
    }

    /** Token → claims only when the signature verifies. Never throws on bad input. */
    fun verified(token: String, verify: (ByteArray, ByteArray) -> Boolean): LicenseClaims? {
        val (payload, signature) = parts(token) ?: return null
        // Signatures must be exactly 64 bytes, and a verifier that throws counts as a failure.
        if (signature.size != 64 || !runCatching { verify(payload, signature) }.getOrDefault(false)) return null
        return claims(payload)
    }

    /** Claims → the exact bytes that get signed. */
    fun payload(c: LicenseClaims): ByteArray = listOf(
        VERSION, c.account, c.accountLabel, c.device, c.seats.toString(), c.plan,
        (c.paidUntilMs / 1000).toString(), (c.issuedAtMs / 1000).toString(), (c.expiresAtMs / 1000).toString(),
    ).joinToString("|").encodeToByteArray()

    fun encode(payload: ByteArray, signature: ByteArray): String =
        b64.encode(payload) + "." + b64.encode(signature)
}
