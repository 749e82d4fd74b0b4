/*
 * Adds or removes the per-user Run registry entry by running the reg command, and builds the
 * command from the belnotia.launcher system property. All queries and writes go through one shared
 * AutostartState, which is given the private reg function below.
 */
package app.belnotia.home


/**
 * "Iniciar con Windows": registra o quita Belnotia en la clave Run del usuario
 * (HKCU) vía `reg`, apuntando al lanzador indicado en `belnotia.launcher`.
 * Solo está disponible cuando ese lanzador está definido y corremos en Windows.
 *
 * La consulta de `reg` se cachea con TTL (ver [AutostartState]).
 */
object Autostart {

    /**
     * One cache instance for the whole process, so enabled() calls from any thread share the same
     * value and expiry time.
     */
    private val state = AutostartState(::reg)

    private val launcher: String? get() {
        val p = System.getProperty("belnotia.launcher")
        return p?.takeIf(String::isNotBlank)
    }

    val available: Boolean get() = launcher != null && System.getProperty("os.name").startsWith("Windows")

    fun enabled(): Boolean = state.enabled()

    fun set(on: Boolean): Boolean {
        val l = launcher ?: return false
        // Un `.exe` se lanza directo; cualquier otro lanzador va por `wscript.exe`.
        val run = if (l.endsWith(".exe", ignoreCase = true)) "\"$l\"" else "wscript.exe \"$l\""
        return state.set(on, run)
    }

    // Ff.run drains the output while it waits. A start failure or a run killed after 10 seconds
    // becomes -1, which the state treats as not enabled.
    private fun reg(args: List<String>): Int = Ff.run(listOf("reg") + args, timeoutMs = 10_000)?.first ?: -1
}
