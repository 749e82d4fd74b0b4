/*
 * Reduces raw crash text to allowlisted stack frames and a device model, so nothing outside fixed
 * patterns survives. trace keeps only trimmed lines that fully match the platform's frame pattern,
 * at most 16 of them; model returns the trimmed name or "unknown".
 */
package app.belnotia.core.diagnostics

/** Minimized crash metadata. Message, cause, cookies and free-form text are never representable. */
object CrashPrivacy {
    // App symbols only, without copying arbitrary runtime messages.
    fun trace(platform: String, raw: String): String =
        raw.lineSequence().mapNotNull { line ->
            val trimmed = line.trim()
            if (platform == "androidtv") {
                // Only app frames match here, and an r8-map-id source name is rewritten to
                // SourceFile.
                android.matchEntire(trimmed)?.destructured?.let { (symbol, source, line) ->
                    "$symbol(${if (source.startsWith("r8-map-id-")) "SourceFile" else source}:$line)"
                }
            } else {
                trimmed.takeIf { web.matches(it) }
            }
        }.take(16).joinToString("\n")

    fun model(raw: String): String =
        raw.trim().takeIf { it.matches(device) && !token.containsMatchIn(it) } ?: "unknown"

    private val android = Regex("(?:at\\s+)?(app\\.belnotia\\.[a-zA-Z0-9_.$]{1,170})\\((r8-map-id-[0-9a-f]{7,64}|[a-zA-Z0-9_.$]{1,90}):([0-9]{1,7})\\)")
    private val web = Regex("assets/[a-zA-Z0-9_-]{1,80}\\.js:[0-9]{1,7}:[0-9]{1,8}")
    private val device = Regex("[a-zA-Z0-9][a-zA-Z0-9 ._-]{0,63}")
    /**
     * Any run of 28 such characters anywhere in the model rejects it.
     */
    private val token = Regex("[a-zA-Z0-9_-]{28}")
}
