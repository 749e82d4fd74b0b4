/*
 * Decides whether and when to install a Windows installer update. parse only reads a manifest into
 * a PcRelease, and valid checks its fields. newer and forced compare the release with the
 * installed version. installNow chooses the moment from idle time, the night window and how long
 * the release has been known. installerArgs and fileName then build the silent installer command
 * line and the versioned file name.
 */
package app.belnotia.home

import app.belnotia.core.update.UpdatePolicy
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Updates del instalador de Windows: lectura del manifiesto, validación y cuándo instalar. */
object PcUpdate {
    const val MANIFEST = "https://updates.example/app/pc.json"

    /**
     * 200 MiB, i.e. 209,715,200 bytes; valid rejects any size above it or below 1.
     */
    const val MAX_SIZE = 200L * 1024 * 1024         // tope del instalador
    const val FIRST_CHECK_MS = 90_000L              // primer chequeo
    const val TICK_MS = 60_000L
    /**
     * 1,200,000 ms of idleness required before installNow can return true.
     */
    const val IDLE_MS = 20 * 60_000L                // "sin actividad por 20 min"
    /**
     * The hour range is half-open, so 3:00 to 5:59 counts as night and 6:00 does not.
     */
    const val NIGHT_FROM = 3; const val NIGHT_TO = 6 // ventana nocturna de instalación en background
    /**
     * 604,800,000 ms after the release was found, installNow installs outside the night window.
     */
    const val DAY_AFTER_MS = 7 * 24 * 60 * 60_000L  // encontrada hace una semana → instala igual
    const val MAX_FAILURES = 2
    /**
     * Accepts only lowercase hex, which is why parse lowercases sha256 before storing it.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    /**
     * Limiting each part to four digits means toInt in compare can never overflow.
     */
    private val VERSION = Regex("^\\d{1,4}\\.\\d{1,4}\\.\\d{1,4}$")

    /** Parsea `pc.json` (de `Json.parse`); null ante cualquier error. SOLO lee campos — la
     * validación es de `valid`. */
    fun parse(text: String): PcRelease? = runCatching {
        // Because runCatching is inline, each return null leaves parse itself, while anything
        // thrown becomes null through getOrNull.
        val root = Json.parse(text) as? Map<*, *> ?: return null
        PcRelease(
            version = root["version"] as? String ?: return null,
            installer = root["installer"] as? String ?: return null,
            sha256 = (root["sha256"] as? String ?: return null).lowercase(Locale.ROOT),
            size = (root["size"] as? Number ?: return null).toLong(),
            minVersion = root["minVersion"] as? String ?: "0.0.0",
            date = root["date"] as? String,
            notes = (root["notes"] as? Map<*, *>).orEmpty()
                .mapNotNull { (k, v) -> if (k is String && v is String) k to v else null }.toMap(),
            signature = root["signature"] as? String,
        )
    }.getOrNull()

    /** Comparación de versión: `-1/0/1`, o **null si alguna no es de tres partes
     * `NNNN.NNNN.NNNN`** (fail-CLOSED del caller). */
    fun compare(a: String, b: String): Int? {
        if (!VERSION.matches(a) || !VERSION.matches(b)) return null
        val pa = a.split('.').map { it.toInt() }
        val pb = b.split('.').map { it.toInt() }
        // The first differing part decides numerically, so 1.10.0 ranks above 1.9.0.
        for (i in 0..2) if (pa[i] != pb[i]) return pa[i].compareTo(pb[i])
        return 0
    }

    /** El manifiesto vale: version de tres partes, minVersion no mayor que version, size en
     * 1..MAX_SIZE, sha256 de 64 hex y installer aceptado por `ownUrl`. */
    fun valid(r: PcRelease, ownUrl: (String) -> Boolean = UpdatePolicy::ownUrl): Boolean {
        // A malformed minVersion makes compare return null, which becomes 1 and fails the check.
        return VERSION.matches(r.version) &&
            (compare(r.minVersion, r.version) ?: 1) <= 0 &&
            r.size in 1..MAX_SIZE &&
            SHA256.matches(r.sha256) &&
            ownUrl(r.installer)
    }

    /** Release válida y más nueva que `installed`. */
    fun newer(r: PcRelease?, installed: String, ownUrl: (String) -> Boolean = UpdatePolicy::ownUrl): Boolean =
        r != null && valid(r, ownUrl) && (compare(r.version, installed) ?: 0) > 0

    /** Forzada si la versión instalada está por debajo de `minVersion`. */
    fun forced(r: PcRelease, installed: String): Boolean = (compare(installed, r.minVersion) ?: 0) < 0

    fun night(nowMs: Long, zone: ZoneId): Boolean =
        Instant.ofEpochMilli(nowMs).atZone(zone).hour.let { it in NIGHT_FROM until NIGHT_TO }

    /** Solo tras IDLE_MS sin actividad; entonces instala si es forzada, si es de noche o si se
     * encontró hace DAY_AFTER_MS o más. */
    fun installNow(nowMs: Long, zone: ZoneId, idleSinceMs: Long?, foundAtMs: Long, forced: Boolean): Boolean {
        // A null idleSinceMs means no idle period is known, so it never installs.
        if (idleSinceMs == null || nowMs - idleSinceMs < IDLE_MS) return false   // nunca a media peli
        return forced || night(nowMs, zone) || nowMs - foundAtMs >= DAY_AFTER_MS
    }

    /** Args del instalador SILENCIOSO Inno. */
    fun installerArgs(mode: InstallMode, log: Path): List<String> = buildList {
        add("/VERYSILENT"); add("/SUPPRESSMSGBOXES"); add("/NORESTART"); add("/SP-")
        add(if (mode == InstallMode.SERVICE) "/AUTOUPDATE=service" else "/AUTOUPDATE=user")
        if (mode == InstallMode.USER_LOCAL) add("/CURRENTUSER")   // ruta Inno per-user explícita
        add("/LOG=$log")
    }

    /** Nombre versionado del instalador: `BelnotiaEnCasa-Setup-1.2.3.exe`. */
    fun fileName(version: String): String = "BelnotiaEnCasa-Setup-$version.exe"
}
