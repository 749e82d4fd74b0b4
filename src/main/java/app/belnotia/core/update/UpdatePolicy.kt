/*
 * Chooses between no update, an optional offer and a forced update from the installed version code
 * and a parsed release. decide first screens the release through valid and ownUrl, then compares
 * minVersionCode, and only then the deferral deadline. due and notesFor stand apart from that
 * path, and callers keep the timestamps, since every member is stateless.
 */
package app.belnotia.core.update

/**
 * Pure update decision policy: given what's installed and what the release
 * pointer offers, decide whether to offer or force an update.
 *
 * If the offered version is newer than the installed one, the update is
 * offered, or forced when the installed version is below
 * [AppRelease.minVersionCode]. "Later" defers the next offer, but a forced
 * update ignores it.
 */
object UpdatePolicy {
    /** One daily check-in at most. */
    const val CHECK_EVERY_MS = 24 * 60 * 60 * 1000L

    /** "Later" defers the offer by one day. */
    const val LATER_MS = 24 * 60 * 60 * 1000L

    /** Hard cap on the APK payload (300 MiB). */
    const val MAX_SIZE = 300L shl 20

    enum class Decision {
        /** Nothing to download/install. */
        None,

        /** Offer the update; the user may defer it. */
        Offer,

        /** The update is required; it can't be deferred. */
        Forced,
    }

    /** A check is due when none was made yet, a day has passed, or the clock went backwards. */
    fun due(lastCheckMs: Long, nowMs: Long): Boolean =
        lastCheckMs <= 0 || nowMs - lastCheckMs >= CHECK_EVERY_MS || nowMs < lastCheckMs

    fun decide(
        installed: Int,
        release: AppRelease?,
        laterUntilMs: Long,
        nowMs: Long,
    ): Decision {
        // A release that is invalid or not newer counts as nothing published; for example,
        // installed 12 against versionCode 12 yields None.
        val latest = release?.takeIf { valid(it) && it.versionCode > installed }
            ?: return Decision.None
        // Forced updates ignore the "later" deferral.
        if (installed < latest.minVersionCode) return Decision.Forced
        // The deferral only hides optional offers, and with laterUntilMs of 0 any positive time
        // falls through to Offer.
        if (nowMs < laterUntilMs) return Decision.None
        return Decision.Offer
    }

    /** Hard rejection gates for a parsed [r]: bad ids/size, a checksum
     *  that isn't 64 lowercase hex, or an apk URL that isn't an HTTPS link
     *  on the own domain. Rejected = treated as nothing published. */
    fun valid(r: AppRelease): Boolean =
        r.versionCode > 0 && r.minVersionCode <= r.versionCode &&
            r.size in 1..MAX_SIZE &&
            SHA256.matches(r.sha256) &&
            ownUrl(r.apk)

    fun ownUrl(url: String): Boolean {
        // The only port accepted is an explicit :443, and uppercase hosts, userinfo with @, or a
        // missing path slash all fail the match.
        val host = Regex("^https://([a-z0-9.-]+)(?::443)?/[^\\s]*$")
            .matchEntire(url)?.groupValues?.get(1) ?: return false
        // The leading dot in the suffix admits subdomains but rejects hosts that only end with the
        // same letters.
        return host == "appvendor.example" || host.endsWith(".appvendor.example")
    }

    /** Note lookup by priority: the exact lowercased tag, its base subtag
     *  (`pt`), then English, then Spanish. Blank or missing → null. */
    fun notesFor(r: AppRelease, lang: String): String? {
        val l = lang.lowercase()
        // For "pt-BR" the keys tried are "pt-br", "pt", "en", then "es"; a tag without '-' is
        // simply tried twice.
        for (key in listOf(l, l.substringBefore('-'), "en", "es")) {
            r.notes[key]?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    private val SHA256 = Regex("^[0-9a-f]{64}$")
}
