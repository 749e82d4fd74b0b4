/*
 * Entry point. It first answers the one-shot modes (mDNS probe, router probe, data move) and
 * leaves. Otherwise it picks a data folder and opens its log there. It then refuses a folder whose
 * settings have moved away, and takes a per-folder file lock. Only then does it run HomeApp until
 * it quits. That order matters: the log must exist before the move check reports, and the lock is
 * taken before HomeApp claims a port.
 */
package app.belnotia.home

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.system.exitProcess

const val VERSION = "0.2.1"

fun main(args: Array<String>) {
    // Silencia el registro de libdatachannel salvo que ya se haya pedido otro nivel.
    if (System.getProperty("org.slf4j.simpleLogger.log.tel.schich.libdatachannel") == null) {
        System.setProperty("org.slf4j.simpleLogger.log.tel.schich.libdatachannel", "off")
    }

    val opts = Options.parse(args)

    if (opts.probeMdns) {
        val found = MdnsResponder.probe()
        if (found.isEmpty()) println("mDNS: nobody answered for _belnotia._tcp.local")
        found.forEach { println("mDNS: ${it.name} at ${it.address}, id ${it.id}") }
        return
    }

    if (opts.probeRouter) {
        val probe = Router(false)
        // This probe asks about opts.port + 1, not opts.port; the " (CG-NAT …)" note is added only
        // when the result's cgnat flag is set.
        val r = probe.refresh(opts.port + 1)
        println("UPnP routers: ${probe.seen.ifEmpty { listOf("none answered with an address") }.joinToString()}")
        println("router: ${r.router ?: "none heard"}; external IPv4: ${r.external ?: "unknown"}"
            + (if (r.cgnat) " (CG-NAT or a second router: unreachable)" else ""))
        println("IPv6: ${r.ipv6.ifEmpty { listOf("none") }.joinToString()}")
        println("reachable now without a mapping: ${r.endpoints.ifEmpty { listOf("none") }.joinToString()}")
        return
    }

    // Mover los datos o recordar el ffmpeg no arrancan la aplicación: se
    // contestan por terminal y se sale con su código.
    if (opts.migrate != null || opts.rememberFfmpeg != null) exitProcess(DataMove.cli(opts))

    WinService.running = opts.service
    // Como servicio no hay pantalla: se apaga la interfaz igual que con la casilla.
    val headless = opts.headless || opts.service
    if (headless) System.setProperty("java.awt.headless", "true")
    // A -D value for the HTTP server's request time limit is kept; only when none is given is it
    // set to 30.
    if (System.getProperty("sun.net.httpserver.maxReqTime") == null) System.setProperty("sun.net.httpserver.maxReqTime", "30")

    // Passing an explicit data folder skips the tray handoff, so a separate copy can still run on
    // its own folder.
    if (!opts.service && opts.data == null && WinService.installed()) {
        // Con el servicio instalado no se arranca otra copia: la bandeja lo controla.
        ServiceTray(opts.noBrowser).run()
        return
    }
    // An explicit folder wins; otherwise the service and a normal user each get their own default
    // folder.
    val dataDir = opts.data ?: (if (opts.service) WinService.serviceData() else WinService.userData())

    Files.createDirectories(dataDir)
    Log.to(dataDir.resolve("log.txt"))
    // Se mira antes de la cerradura y de pedir un puerto: una carpeta que ya
    // se sabe retirada no se reclama para sí.
    DataMove.retiredTo(dataDir)?.let { onto ->
        Log.warn(
            "the settings in $dataDir moved to $onto: not starting from this copy " +
                "(docs/design/BELNOTIA_EN_CASA.md, «Servicio de Windows»)",
        )
        if (!headless) ServiceTray.message(
            I18n.tr(
                "Los ajustes de Belnotia en casa están en otra carpeta. " +
                    "Vuelve a instalarlo: tus teles seguirán emparejadas.",
            ),
        )
        // Exit code 3 tells this refusal apart from the normal exit 0 below.
        exitProcess(3)
    }
    // Una sola instancia por datos: un doble clic o dos inicios lado a lado no
    // abren una segunda que compita por el mismo puerto. La segunda no hace
    // nada más que mostrar el enlace y salir.
    val lock = instanceLock(dataDir) ?: run {
        // A missing or unparsable port file falls back to 47474 for the page that gets opened.
        val port = runCatching { Files.readString(dataDir.resolve("port")).trim().toInt() }.getOrDefault(47474)
        Log.info("already running on port $port" + if (opts.noBrowser) "" else ": opening its page")
        if (!headless && !opts.noBrowser) Browser.open("http://localhost:$port/")
        return
    }
    // Como servicio corre sin interfaz y con el ffmpeg que se recuerde para esta carpeta.
    val run = if (opts.service) opts.copy(service = true, headless = true,
        ffmpeg = opts.ffmpeg ?: WinService.ffmpegHint(dataDir)) else opts
    val app = HomeApp(dataDir, run)
    app.start()
    if (opts.service) {
        // No hay consola desde la que cerrar: el cierre llega como EOF por la
        // entrada estándar.
        val stdin = Thread({
            // read blocks until EOF or an I/O error; both end the loop and lead to quit.
            runCatching { while (System.`in`.read() >= 0) {} }
            Log.info("service: asked to stop")
            app.quit()
        }, "service-stop")
        // As a daemon this thread never keeps the JVM alive on its own.
        stdin.isDaemon = true
        stdin.start()
    }
    // Covers a shutdown from outside, such as a signal, that arrives while awaitQuit is still
    // waiting.
    Runtime.getRuntime().addShutdownHook(Thread { app.stop() })
    app.awaitQuit()
    app.stop()
    // The lock is released only after stop, so a new instance cannot take this folder while this
    // one still holds its port.
    lock.release()
    exitProcess(0)
}

/**
 * Returns null if the file cannot be opened, or if the lock is already held. That covers another
 * process holding it, and a second attempt from this JVM, whose exception runCatching absorbs. On
 * success the channel stays open for as long as the lock lives.
 */
private fun instanceLock(dir: Path): FileLock? = runCatching {
    val ch = FileChannel.open(dir.resolve("instance.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    // tryLock gives null when another process holds the lock; the channel is closed then so that
    // no handle is left open.
    ch.tryLock().also { if (it == null) ch.close() }
}.getOrNull()
