/*
 * Caches whether the Run value exists and serialises every query and write on one lock. The set
 * method writes, clears the cache and re-queries, so it reports what the registry now holds.
 */
package app.belnotia.home

/**
 * Caché (con TTL) del estado "Iniciar con Windows" (clave Run del usuario).
 * Recibe la llamada a `reg` y el reloj inyectados, así puede probarse sin tocar
 * el registro real; tras escribir se invalida el caché y se vuelve a consultar.
 */
class AutostartState(
    private val reg: (List<String>) -> Int,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val ttlMillis: Long = 10_000,
) {
    private val lock = Any()
    private var known: Boolean? = null
    private var at: Long = 0

    fun enabled(): Boolean = synchronized(lock) {
        val now = clock()
        // The cached value is kept only while it is younger than the TTL. With ttlMillis 10000 and
        // at 0, a call at 9999 reuses it and a call at 10000 asks reg again.
        known?.let { if (now - at < ttlMillis) return it }
        // Only exit code 0 counts as present, so a missing value, a timeout or a failed launch all
        // read as false.
        val on = reg(listOf("query", KEY, "/v", VALUE)) == 0
        known = on
        at = now
        on
    }

    fun set(on: Boolean, command: String): Boolean = synchronized(lock) {
        // The write's exit code is ignored, and the returned value comes from the query that
        // follows.
        if (on) reg(listOf("add", KEY, "/v", VALUE, "/t", "REG_SZ", "/d", command, "/f"))
        else reg(listOf("delete", KEY, "/v", VALUE, "/f"))
        known = null
        // This call is safe while the lock is held, because synchronized locks are reentrant.
        enabled()
    }

    companion object {
        const val KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        const val VALUE = "Belnotia en casa"
    }
}
