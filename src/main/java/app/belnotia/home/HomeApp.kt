/*
 * Wires the desktop agent together. Construction builds the state store, library, pairing, TLS
 * identity, optional transcoder, power monitor and plain HTTP server. start() must run once,
 * before awaitQuit(), and brings up the rest in a fixed order: the plain server binds first, and
 * its port sets the HTTPS port. After that come mDNS, the remote link, the updater, the local API,
 * RTC, the library and the tray. Collaborators get lambdas such as { server.port } or { secure },
 * so they read current values when called.
 */
package app.belnotia.home

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.PcState
import app.belnotia.core.update.UpdatePolicy
import app.belnotia.home.rtc.RtcAnswerer
import app.belnotia.home.rtc.RtcHost
import app.belnotia.home.rtc.TcpAnswer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch

/**
 * El agente de escritorio: servidores HTTP y HTTPS, anuncio mDNS, enlace remoto,
 * RTC, actualizador y bandeja.
 */
class HomeApp(private val dataDir: Path, private val opts: Options) {
    /** Nombre de este equipo. */
    val name: String = Net.computerName()
    val store = StateStore(dataDir.resolve("state.json"))
    val library = Library(store, name)
    /**
     * The lambda defers reading identity, which is declared below, until pairing asks for the
     * fingerprint.
     */
    val pairing = Pairing(store) { identity.fingerprint }

    /** La identidad TLS, ligada al serverId del estado. */
    val identity = Tls.loadOrCreate(dataDir, store.get().serverId)
    /**
     * Stays null until the TLS server has started, so lambdas handed out before then see null; it
     * is volatile because other threads read it.
     */
    @Volatile private var secure: Secure? = null

    /** Candidatos a ffmpeg descartados al buscarlo en modo servicio. */
    private val ffmpegRefused = mutableListOf<Path>()
    /**
     * In service mode, rejected candidates are collected in ffmpegRefused, which the local API
     * reports later. The transcoder may be null, so every use goes through a null-safe call.
     */
    val transcoder = Transcoder.with(
        if (opts.service) FfTools.findForService(opts.ffmpeg, refused = ffmpegRefused)
        else FfTools.find(opts.ffmpeg),
        dataDir.resolve("transcode"),
    )
    /**
     * The first lambda counts active transcodes, giving 0 when there is no transcoder. The second
     * returns 3 until start() has created remote, because the lateinit check guards it.
     */
    val power = PcPower(store, name, VERSION, { transcoder?.active ?: 0 }) {
        if (::remote.isInitialized) remote.awayMax else PcState.AWAY_MAX
    }
    val server = HomeServer(store, library, pairing, name, VERSION,
        opts.port, secure = { secure }, transcoder = transcoder, power = power)
    /** El segundo servidor, con TLS; se crea en start(). */
    lateinit var secureServer: HomeServer
        private set

    /** Enlace remoto con la cuenta; se crea en start(). */
    lateinit var remote: Remote
        private set

    /** null si se apagó a propósito o no arrancó. */
    private var mdns: MdnsResponder? = null
    private var tray: Tray? = null
    @Volatile private var rtc: RtcAnswerer? = null

    private var updater: Updater? = null
    private val quit = CountDownLatch(1)
    @Volatile private var stopped = false

    fun start() {
        // Folders come from the options, or else from detected candidates. Each is normalised,
        // dropped if normalising yields null, and deduplicated by root id before being saved.
        if (store.firstRun) {
            val proposed = (if (opts.folders.isNotEmpty()) opts.folders else Folders.candidates())
                .mapNotNull { Folders.normalise(it) }.distinctBy { BelnotiaHome.rootId(it) }
            store.update { it.copy(folders = proposed) }
            Log.info("first run: ${proposed.size} folders proposed: ${proposed.joinToString(", ")}")
        }

        val port = server.start()

        // Con --port 0 el sistema elige ambos puertos; si no, HTTPS va en el siguiente.
        secureServer = HomeServer(store, library, pairing, name, VERSION,
            if (opts.port == 0) 0 else port + 1, ssl = identity.sslContext(), secure = { secure },
            transcoder = transcoder, power = power)
        power.watchSleep()
        val tlsPort = secureServer.start()
        secure = Secure(identity.fingerprint, tlsPort)

        // The responder is kept only if start() returns true; otherwise mdns stays null, exactly
        // as it does with noMdns.
        mdns = if (opts.noMdns) null else
            MdnsResponder(name, store.get().serverId, { server.port }, { secure }).takeIf { it.start() }

        remote = Remote(store, AccountApi(AccountApi.bases(opts.api)), Router(!opts.noRouter), name,
            identity.fingerprint, { tlsPort }) { rtc?.listening == true }

        // The second lambda reports idle only when nobody is watching, locally or away, and no
        // transcode is running. With a loopback manifest, loopback URLs are accepted alongside the
        // policy's own ones.
        updater = if (opts.noUpdate) null else Updater(
            dataDir, VERSION, InstallMode.of(opts.service),
            { store.get().let { Identity(it.serverId, identity.fingerprint) } },
            // Libre: nadie mira nada y no hay transcodificación en curso.
            { power.watching().isEmpty() && power.watchingAway().isEmpty() && (transcoder?.active ?: 0) == 0 },
            manifest = opts.updateManifest ?: PcUpdate.MANIFEST,
            ownUrl = if (opts.updateManifest?.startsWith("http://127.0.0.1:") == true)
                { u -> u.startsWith("http://127.0.0.1:") || UpdatePolicy.ownUrl(u) }
            else UpdatePolicy::ownUrl,
        )
        server.setLocal(LocalApi(store, library, pairing, name, VERSION,
            { server.port }, { mdns?.running == true },
            dataDir = dataDir, remote = remote, service = opts.service, updater = updater) {
            mapOf("found" to (transcoder != null), "refused" to ffmpegRefused.isNotEmpty())
        })

        // Deja el puerto HTTP en el directorio de datos.
        Files.writeString(dataDir.resolve("port"), port.toString(), StandardCharsets.UTF_8)

        remote.start()
        updater?.start()
        val rtcHost = RtcHost({ server.port }, identity.key, identity.certificate)
        rtc = RtcAnswerer({ store.get().account?.token }, AccountApi(AccountApi.bases(opts.api)), rtcHost,
            TcpAnswer(rtcHost, identity.sslContext())).apply { start() }

        Log.info("Belnotia en casa $VERSION: \"$name\" on port $port, HTTPS $tlsPort (${Net.privateIpv4().joinToString { it.ip }}), certificate ${identity.fingerprint.take(16)}…")
        library.start()

        if (!opts.headless) {
            // The tray is kept only if show() succeeds. The pairing handler below spaces out the
            // code, so "1234" shows as "1 2 3 4".
            tray = Tray({ "http://localhost:${server.port}/" }) { quit.countDown() }
                .takeIf { it.show() }
        }
        // La bandeja avisa con el nombre del dispositivo y el código.
        pairing.onRequest = { r ->
            tray?.notify(I18n.tr("Belnotia en casa"),
                I18n.tr("«{0}» quiere ver tus vídeos. Código {1}: pulsa para permitirla.",
                    r.device, (r.code ?: "").toCharArray().joinToString(" ")))
        }
        // En la primera ejecución se abre la página local en el navegador.
        if (store.firstRun && !opts.headless && !opts.noBrowser) {
            Browser.open("http://localhost:$port/")
        }
    }

    fun awaitQuit() = quit.await()

    fun quit() = quit.countDown()

    /**
     * The lock and the stopped flag make repeated or concurrent calls tear down only once. The
     * isInitialized checks cover a start() that failed early, and the latch released last also
     * frees awaitQuit().
     */
    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        tray?.remove()
        mdns?.stop()
        if (::remote.isInitialized) remote.stop()
        updater?.stop()
        rtc?.stop()
        server.stop()
        if (::secureServer.isInitialized) secureServer.stop()
        library.stop()
        transcoder?.stop()
        store.flush()
        quit.countDown()
    }
}
