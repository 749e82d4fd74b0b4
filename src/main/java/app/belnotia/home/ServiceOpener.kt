/*
 * Handles an open request from the tray. A service that already answers is shown at once.
 * Otherwise its state is read through ServiceControl: a stopping service is waited out and a
 * stopped one is started. answers is then polled until it responds or waitMillis passes. Probing,
 * showing and messages come from the caller, and tell receives the translated failure text. An
 * AtomicBoolean allows one open at a time and is cleared in finally on every exit path.
 */
package app.belnotia.home

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lo que ocurre al abrir desde el tray: si el servicio contesta, se muestra;
 * si está parado, se arranca y se espera a que conteste.
 */
class ServiceOpener(
    private val control: ServiceControl,
    private val answers: () -> Boolean,
    private val show: () -> Unit,
    private val tell: (String) -> Unit,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    /** Cuánto esperar a que conteste el servicio. */
    private val waitMillis: Long = 45_000,
) {
    // STARTED_AND_OPENED differs from OPENED only in that this call started the service itself.
    enum class Result { OPENED, STARTED_AND_OPENED, NOT_STARTED, NOT_ANSWERING, BUSY }

    /**
     * Guardia anti-reentrada: mientras una apertura está en curso, las
     * demás devuelven BUSY.
     */
    private val running = AtomicBoolean(false)

    // Lets a caller see that an open is in progress without attempting one.
    val busy: Boolean
        get() = running.get()

    /**
     * Muestra el servicio si contesta; si no, lo arranca cuando está parado
     * y espera hasta [waitMillis] a que conteste.
     */
    fun open(): Result {
        // Only the caller that flips false to true proceeds; concurrent callers get BUSY and never
        // reach the finally that clears the flag.
        if (!running.compareAndSet(false, true)) return Result.BUSY
        try {
            if (answers()) {
                show()
                return Result.OPENED
            }
            var startedByTray = false
            var state = control.state()
            // En pleno apagado: se espera a que acabe antes de mirar si
            // hay que arrancarlo.
            if (state == ServiceControl.State.STOPPING) {
                // The await result is ignored and the state is read again. A service still
                // STOPPING is neither started nor failed here; it just falls through to polling.
                control.await(setOf(ServiceControl.State.STOPPED), timeoutMillis = 20_000)
                state = control.state()
            }
            // Parado: se arranca. Sin servicio instalado no hay nada que
            // arrancar y se cuenta igual que un arranque fallido.
            if (state == ServiceControl.State.STOPPED || state == ServiceControl.State.MISSING) {
                // MISSING becomes Outcome.MISSING without calling start, so it takes the same
                // failure path as a refused start.
                val started = if (state == ServiceControl.State.MISSING) ServiceControl.Outcome.MISSING else control.start()
                Log.info("service: started from the tray: $started")
                if (started != ServiceControl.Outcome.DONE) {
                    tell(I18n.tr(
                        "No se ha podido poner en marcha Belnotia en casa, así que tus teles " +
                            "no ven tus vídeos. Vuelve a abrirlo; si sigue igual, vuelve a instalarlo.",
                    ))
                    return Result.NOT_STARTED
                }
                startedByTray = true
            }
            var waited = 0L
            // Also reached with RUNNING, STARTING or UNKNOWN, without any start. At 500 ms per
            // step, waitMillis 45000 allows 90 sleeps and 91 probes before NOT_ANSWERING.
            while (!answers()) {
                if (waited >= waitMillis) {
                    tell(I18n.tr(
                        "No se ha podido poner en marcha Belnotia en casa, así que tus teles " +
                            "no ven tus vídeos. Vuelve a abrirlo; si sigue igual, vuelve a instalarlo.",
                    ))
                    return Result.NOT_ANSWERING
                }
                sleep(500L)
                waited += 500
            }
            show()
            return if (startedByTray) Result.STARTED_AND_OPENED else Result.OPENED
        } finally {
            // Cleared even when a callback throws, so a failed open does not leave every later
            // open BUSY.
            running.set(false)
        }
    }
}
