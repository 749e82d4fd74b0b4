/*
 * Runs the tray for the background service from run(), which takes the lock, builds the Tray,
 * starts a watcher thread and then blocks on a latch until a menu action releases it. The
 * quit-icon and stop actions both end by counting that latch down, after which the tray is removed
 * and the process exits. find and status probe the local status endpoint, and find caches the port
 * that last answered in a field shared with page(), the opener and the watcher. The stopping flag
 * and the opener's busy flag keep the watcher from warning about stops that were asked for.
 */
package app.belnotia.home

import java.net.HttpURLConnection
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CountDownLatch
import javax.swing.JDialog
import javax.swing.JOptionPane
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The tray icon for the background service. Its menu can stop the service or quit the
 * icon, and clicking it opens the panel through [ServiceOpener].
 *
 * Only one tray runs at a time: each holds an exclusive lock file in the user data
 * directory, and a second instance just opens the panel (unless told not to) and leaves.
 *
 * A watcher polls the service status on ports 47474–47494: it notifies each new pairing
 * request with its code, and warns once when a service seen alive has stopped without
 * being asked to.
 */
class ServiceTray(private val noBrowser: Boolean, private val control: ServiceControl = ServiceControl()) {

    /**
     * Last port that answered a status probe; find rewrites it from the watcher thread while
     * page() reads it from others, hence volatile.
     */
    @Volatile private var port = 47474

    /** The stop was chosen from the menu: no warning is owed. */
    @Volatile private var stopping = false
    /**
     * The opener gets a liveness check through find, an action that browses the page on the
     * current port, and message for errors; its busy flag also silences the watcher's stop
     * warning.
     */
    private val opener = ServiceOpener(control, { find() != null }, { Browser.open(page()) }, ::message)

    private fun page(): String = "http://localhost:$port/"

    fun run() {
        val dir = WinService.userData()
        // Any failure creating the directory or opening the channel yields null, just as a lock
        // held elsewhere does; on success the channel stays open, so the lock lasts until the
        // process exits.
        val claim: FileLock? = runCatching {
            Files.createDirectories(dir)
            val ch = FileChannel.open(dir.resolve("tray.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
            // tryLock gives null when another process holds the lock; the immediately invoked
            // lambda then closes the channel and yields null.
            ch.tryLock() ?: { ch.close(); null }()
        }.getOrNull()

        if (claim == null) {
            // Another tray holds the lock (or the lock cannot be taken): only open the panel.
            if (!noBrowser) opener.open()
            return
        }

        // The main thread waits on this latch; only a confirmed stop or quitting the icon counts
        // it down.
        val quit = CountDownLatch(1)
        val tray = Tray(pageUrl = { page() }, quitLabel = I18n.tr("Salir"),
            autostart = false, onOpen = { opener.open() },
            extra = listOf(I18n.tr("Dejar de servir vídeos…") to { stopServing(quit) }),
            onQuit = { quitIcon(dir, quit) },
        )
        val shown = tray.show()

        // The opener runs on its own thread so that setting up the watcher does not wait for the
        // panel to open.
        if (!noBrowser) thread(name = "companion-open", isDaemon = true) { opener.open() }

        // The opener thread is a daemon, so exiting at once would kill it; the 50-second sleep
        // gives it time before the process ends.
        if (!shown) { Thread.sleep(50_000); exitProcess(0) }

        thread(name = "companion-watch", isDaemon = true) {
            // Ids of pairing requests already notified, so each pending request pops up once, not
            // on every 2-second poll.
            val answered = HashSet<String>()
            val freshSince = System.currentTimeMillis() // when the watcher started
            var seen = false                    // ever answered this sitting?
            var seenAt = freshSince             // last time the service answered
            var stoppedTold = false             // one-shot warning already given
            while (true) {
                runCatching {
                    val status = find()
                    val now = System.currentTimeMillis()
                    if (status != null) {
                        seen = true; seenAt = now
                        // It answers again: restore the tooltip.
                        if (stoppedTold) tray.tooltip(I18n.tr("Belnotia en casa"))
                        stoppedTold = false
                    } else if (StoppedNotice.due(seen = seen, since = freshSince,
                            lastAnswer = seenAt, now = now, told = stoppedTold,
                            busy = stopping || opener.busy)
                        // Stopped after having answered, and not on purpose: warn once.
                        && control.state() == ServiceControl.State.STOPPED) {
                        stoppedTold = true
                        tray.tooltip(I18n.tr("Belnotia en casa: parado"))
                        tray.notify(I18n.tr("Belnotia en casa"), I18n.tr(
                            "Belnotia en casa está parado y tus teles no ven tus vídeos. Pulsa aquí para ponerlo en marcha."))
                    }
                    // When the fetch fails or the field is missing or not a list, there are no
                    // requests to notify.
                    val pending = status?.get("pending") as? List<*> ?: emptyList<Any>()
                    val reqs = pending.mapNotNull { it as? Map<*, *> }
                    for (req in reqs) {
                        // Requests without a string id are skipped, since nothing could mark them
                        // answered.
                        val id = req["request"] as? String ?: continue
                        if (answered.add(id)) {
                            // Spaces the code out for reading, e.g. "4821" becomes "4 8 2 1"; a
                            // missing code gives an empty string.
                            val code = (req["code"] as? String).orEmpty().toCharArray().joinToString(" ")
                            tray.notify(I18n.tr("Belnotia en casa"),
                                I18n.tr("«{0}» quiere ver tus vídeos. Código {1}: pulsa para permitirla.",
                                    req["device"] as? String ?: "", code))
                        }
                    }
                    // Forget answered ones, but only on a successful fetch: a failed
                    // fetch reads as absent and must not replay every notification.
                    if (status != null) answered.retainAll(reqs.mapNotNull { it["request"] as? String }.toSet())
                }
                // The sleep sits outside runCatching, so an iteration that throws still waits 2 s
                // before polling again.
                Thread.sleep(2_000)
            }
        }
        quit.await()
        tray.remove()
        exitProcess(0)
    }

    /**
     * The note is shown before countDown and blocks until dismissed, so the process does not exit
     * under the dialog.
     */
    private fun quitIcon(dir: Path, quit: CountDownLatch) {
        // The first time, tell where to bring the icon back: the service goes on.
        if (QuitNote.firstTime(dir)) message(I18n.tr(
            "Belnotia en casa sigue sirviendo tus vídeos en segundo plano: tus teles los ven aunque cierres este icono. Para volver a tenerlo, abre Belnotia en casa desde el menú Inicio."), warning = false)
        quit.countDown()
    }

    private fun stopServing(quit: CountDownLatch) {
        val sure = ask(
            I18n.tr("¿Dejar de servir tus vídeos? Tus teles no los verán hasta que vuelvas a abrir Belnotia en casa o reinicies el PC."),
            I18n.tr("Dejar de servir"), I18n.tr("Cancelar"))
        if (!sure) return
        // Set before stop() because the watcher polls on its own thread while the service is
        // shutting down.
        stopping = true  // the watcher must not warn about a stop we asked for
        // The && short-circuits, so await runs only after stop() returns DONE; otherwise the stop
        // counts as failed.
        val off = control.stop() == ServiceControl.Outcome.DONE
            && control.await(setOf(ServiceControl.State.STOPPED), timeoutMillis = 25_000)
        if (!off) {
            // Cleared again so that a later, unplanned stop still gets the warning.
            stopping = false
            message(I18n.tr("No se ha podido parar Belnotia en casa. Tus teles siguen viendo tus vídeos."))
            return
        }
        Log.info("service: stopped from the tray («Dejar de servir vídeos»)")
        quit.countDown()
    }

    /**
     * Probes the cached port first, then the rest of 47474 to 47494; the first port that answers
     * becomes the cached one, and null means none did.
     */
    private fun find(): Map<*, *>? {
        status(port)?.let { return it }
        for (p in 47474 until 47495) {
            if (p == port) continue
            status(p)?.let { port = p; return it }
        }
        return null
    }

    /**
     * Yields null on a non-200 reply, any exception, or JSON whose service field is not true; the
     * return inside the inline runCatching leaves status directly.
     */
    private fun status(p: Int): Map<*, *>? = runCatching {
        val c = URI("http://localhost:$p/local/status").toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 500
        c.readTimeout = 2_000
        try {
            if (c.responseCode != 200) return null
            val body = String(c.inputStream.readBytes(), Charsets.UTF_8)
            Json.obj(body).takeIf { it["service"] == true }
        } finally {
            // Runs on both the early return and the normal path, so every probe releases its
            // connection.
            c.disconnect()
        }
    }.getOrNull()

    companion object {
        // The dialog is modal, so this blocks the calling thread until it is dismissed; failures
        // such as a headless JRE are swallowed.
        fun message(text: String, warning: Boolean = true) {
            runCatching {
                val p = JOptionPane(text, if (warning) JOptionPane.WARNING_MESSAGE else JOptionPane.INFORMATION_MESSAGE)
                val d = p.createDialog(I18n.tr("Belnotia en casa"))
                d.isAlwaysOnTop = true
                d.isVisible = true
                d.dispose()
            }
        }

        /** Yes/No on top of everything; tolerant of a headless JRE (it answers no). */
        fun ask(text: String, yes: String, no: String): Boolean = runCatching {
            val options = arrayOf(yes, no)
            val p = JOptionPane(text, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, no)
            val d = p.createDialog(I18n.tr("Belnotia en casa"))
            d.isAlwaysOnTop = true
            d.isVisible = true
            d.dispose()
            // Closing the dialog without pressing a button leaves a value other than yes, which
            // counts as no.
            p.value == yes
        }.getOrDefault(false)
    }

}
