package app.belnotia.home

import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Verificación de la firma Authenticode de un archivo con el PowerShell
 * del sistema.
 *
 * Con [SIGNER] fijado, además de Valid, el asunto del certificado debe
 * nombrar al firmante esperado. Sin él (null) se aceptan los estados
 * Valid, NotSigned y Unknown.
 *
 * Si PowerShell falla o no termina a tiempo, el estado es Unknown.
 */
object Authenticode {
    /** null = sin exigencia de autoría. */
    val SIGNER: String? = null

    data class Result(val status: String, val subject: String?)

    /** Decisión pura, sin efectos. */
    fun acceptable(r: Result, signer: String? = SIGNER): Boolean =
        if (signer != null)
            r.status == "Valid" && r.subject != null &&
                Regex("(^|,\\s*)CN=\"?${Regex.escape(signer)}\"?(,|$)").containsMatchIn(r.subject)
        else
            r.status == "Valid" || r.status == "NotSigned" || r.status == "Unknown"

    fun check(file: Path): Result {
        return try {
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                "\$s = Get-AuthenticodeSignature -LiteralPath \$env:BELNOTIA_FILE; " +
                    "[Console]::Out.Write([string]\$s.Status + '|' + [string]\$s.SignerCertificate.Subject)")
                .redirectErrorStream(true)
                .apply { environment()["BELNOTIA_FILE"] = file.toString() }
                .start()
            p.outputStream.close()
            val out = readAll(p.inputStream, 16 * 1024).toString(StandardCharsets.UTF_8).trim()
            if (!p.waitFor(60, TimeUnit.SECONDS)) { p.destroyForcibly(); return Result("Unknown", null) }
            val status = out.substringBefore('|').trim().takeIf { it.matches(Regex("[A-Za-z]+")) } ?: "Unknown"
            val subject = out.substringAfter('|', "").trim().ifEmpty { null }
            Result(status, subject)
        } catch (e: Throwable) {
            Result("Unknown", null)
        }
    }
}
