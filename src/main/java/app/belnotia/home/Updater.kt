/*
 * Runs the PC program's self-update: a background loop wakes on orders or about once a minute,
 * fetches the release manifest, installs only a release that passes the manifest signature, size,
 * SHA-256 and Authenticode checks, and then launches the installer. State is shared in two places:
 * the volatile in-memory status shown through json(), and the persisted record in files (last
 * check time, first-seen times, failure counts, the pending install and the last result). start()
 * must run first, because settle() uses the pending record to judge the install that ran before
 * this launch. The loop then calls tick(), check() and install() in turn.
 */
package app.belnotia.home

import app.belnotia.core.update.UpdatePolicy

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.PublicKey
import java.time.ZoneId
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Actualización del programa del PC. Consulta el manifiesto; si ofrece una versión «newer» y firmada,
// la baja al directorio de actualizaciones, comprueba su tamaño, su SHA-256 y su firma Authenticode, y
// lanza el instalador. Automática solo en modos desatendidos y cuando PcUpdate.installNow lo permite;
// «Instalar ahora» la pide a mano.
class Updater(
    private val dataDir: Path,
    private val version: String,
    val mode: InstallMode,
    private val identity: () -> Identity,
    private val idle: () -> Boolean,
    private val net: UpdateNet = HttpUpdateNet,
    private val signature: (Path) -> Authenticode.Result = Authenticode::check,
    private val launch: (Path, List<String>) -> Boolean = { exe, args -> Launch.installer(mode, exe, args) },
    private val manifest: String = PcUpdate.MANIFEST,
    private val ownUrl: (String) -> Boolean = UpdatePolicy::ownUrl,
    private val clock: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
    // Clave pública con la que se verifica la firma del manifiesto; puede faltar en este binario.
    private val releaseKey: PublicKey? = ReleaseSignature.KEY,
) {
    // Persisted update record kept under dataDir; every write goes through change with a copy
    // function, so it survives the restart that the installer causes.
    val files = UpdateFiles(dataDir)

    // @Volatile: otros hilos leen el estado mientras el hilo de la rutina lo sustituye.
    @Volatile var status: Status = Status()
        private set
    // Set once by start(); the loop runs on this low-priority daemon thread, so it never keeps the
    // process alive.
    @Volatile private var thread: Thread? = null
    @Volatile private var stopped = false
    // Orders for the loop: "check", "install", "tick" or "stop". A poll timeout yields null, which
    // is handled the same way as "tick".
    private val wake = LinkedBlockingQueue<String>()
    // Desde cuándo el PC está ocioso (idle()); se anula en cuanto deja de estarlo.
    @Volatile private var idleSince: Long? = null

    // settle() runs before the thread starts, so the outcome of a previous install is recorded
    // before the first tick can decide to install again.
    fun start() {
        settle()
        thread = Thread({ loop() }, "update").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.also { it.start() }
    }
    // The flag is set before the offer, so the woken poll sees stopped and returns at once instead
    // of handling "stop" as a tick.
    fun stop() { stopped = true; wake.offer("stop") }
    // Comprobar ya, sin esperar al ciclo.
    fun checkNow() { wake.offer("check") }
    // «Instalar ahora»: lo atiende el hilo de la rutina.
    fun installNow() { wake.offer("install") }
    // «Actualizar solo»: se guarda y se despierta la rutina para que lo tenga en cuenta.
    fun setAuto(on: Boolean) { files.change { it.copy(auto = on) }; Log.info("update: «Actualizar solo» ${if (on) "on" else "off"}"); wake.offer("tick") }

    // tick() runs at most once per interval, while "check" and "install" are handled as soon as
    // they arrive. For example, starting at 0, next is 90000; polls that time out at 60 s do
    // nothing, and the one at 120 s ticks and sets next to 180000.
    private fun loop() {
        var next = clock() + PcUpdate.FIRST_CHECK_MS           // primer lap pronto tras arrancar
        while (!stopped) {
            // Blocks up to 60 seconds, so a due tick can run up to a minute late.
            val asked = wake.poll(60, TimeUnit.SECONDS)
            if (stopped) return
            // An exception in one pass is only logged, so a bad manifest or a failing download
            // never ends the loop.
            runCatching {
                when (asked) {
                    "check" -> check()
                    // «Instalar ahora»: si aún no hay latest, comprobar primero y, si hay algo, instalar ya.
                    "install" -> { if (status.latest == null) check(); status.latest?.let { install(it, asked = true) } }
                    else -> if (clock() >= next) tick()           // "tick" o sin orden: solo si venció el plazo
                }
            }.onFailure { Log.warn("update: ${it.javaClass.simpleName}: ${it.message}") }
            // next moves forward only once the deadline has passed, so early orders do not
            // postpone the periodic tick.
            if (clock() >= next) next = clock() + PcUpdate.TICK_MS
        }
    }

    // Un lap del ciclo: comprueba si toca y, si hay algo que instalar y la política lo permite, instala.
    internal fun tick() {
        val now = clock()
        // Keeps the earliest time of an unbroken idle stretch. One non-idle reading clears it, and
        // the next idle reading starts counting from now.
        idleSince = if (idle()) (idleSince ?: now) else null        // desde cuándo está ocioso
        val saved = files.read()
        // check() runs only when the saved last-check time is due, so the manifest is not fetched
        // on every tick.
        if (UpdatePolicy.due(saved.checkedAt, now)) check()
        val r = status.latest ?: return
        // An install is tried only from "available" or "failed"; while "downloading" or
        // "installing" it is left alone.
        if (status.state != "available" && status.state != "failed") return
        if (!mode.unattended) return                  // modos no desatendidos: solo a mano
        val forced = PcUpdate.forced(r, version)
        val auto = saved.auto
        if (!auto && !forced) return                  // sin «Actualizar solo» solo se instala lo forzado
        // After two counted automatic failures for this version, automatic installs stop. Only
        // installNow() or a later version can proceed, and json() reports this as stuck.
        if ((saved.failures[r.version] ?: 0) >= PcUpdate.MAX_FAILURES) return   // desistido: solo a mano
        // The first-seen time falls back to now if no record exists, so the timing policy treats
        // the release as just found.
        if (PcUpdate.installNow(now, zone, idleSince, saved.found[r.version] ?: now, forced = forced))
            install(r, asked = false)
    }

    internal fun check() {
        val now = clock()
        val text = net.text(manifest)
        // checkedAt is saved before the result is examined, so a failed fetch or an invalid
        // manifest still counts as a check for the due test in tick().
        files.change { it.copy(checkedAt = now) }
        if (text == null) { Log.info("update: $manifest could not be read"); return }
        val r = PcUpdate.parse(text)
        if (r == null || !PcUpdate.valid(r, ownUrl)) {
            Log.warn("update: $manifest is not a valid release file"); return
        }
        // El VETO: jamás se ofrece ni se instala lo que no verifica su propia firma. Un canal
        // comprometido halla el manifiesto, no esta clave.
        if (!ReleaseSignature.verify(r, releaseKey)) {
            // An unsigned manifest that is not newer is ignored quietly. Only an unsigned newer
            // offer is logged and marked as a problem.
            if (PcUpdate.newer(r, version, ownUrl)) {
                Log.warn("update: $manifest offers ${r.version} without a valid signature" +
                    (if (releaseKey == null) " (this build has no release key)" else "") + ": not installed")
                // No se pisa una bajada o instalación en curso.
                if (status.state != "downloading" && status.state != "installing")
                    status = Status("failed", problem = "manifest")
            }
            return
        }
        if (!PcUpdate.newer(r, version, ownUrl)) {
            // Only "available" is reset to the default status; a "failed" status stays visible
            // even when no newer version exists.
            if (status.state == "available") status = Status()                 // al día: cerramos el ciclo
            Log.info("update: ${r.version} is the latest; this is $version")
            return
        }
        // Se anota cuándo se vio esta versión por primera vez (solo si faltaba).
        files.change { if (r.version in it.found) it else it.copy(found = it.found + (r.version to now)) }
        // Logs once per new version, or again after the status was reset, instead of on every
        // periodic check.
        if (status.latest?.version != r.version || status.state == "none")
            Log.info("update: ${r.version} is available (this is $version${if (PcUpdate.forced(r, version)) ", below its minimum ${r.minVersion}" else ""})")
        if (status.state != "downloading" && status.state != "installing")
            // The previous problem is kept only if the offered version is unchanged. For example,
            // 2.1 failed with "download" and is seen again, so "download" stays; if 2.2 is
            // offered, the problem is cleared.
            status = Status("available", r, problem = status.latest?.version.takeIf { it == r.version }?.let { status.problem })
    }

    // The busy lock keeps two install attempts from overlapping; failures handled inside end the
    // attempt with a "failed" status and do not throw.
    internal fun install(r: PcRelease, asked: Boolean) = synchronized(busy) {
        // Manual mode sets "failed" with "manual" without counting a failure, so it never leads to
        // giving up.
        if (mode == InstallMode.NONE) { status = status.copy(state = "failed", problem = "manual"); return@synchronized }
        // Checked again because the release may have been found before this call.
        if (!PcUpdate.newer(r, version, ownUrl)) return@synchronized          // ya no es más nueva que esta
        fun fail(why: String) {
            Log.warn("update: ${r.version} not installed: $why")
            // Solo los intentos automáticos cuentan para el desistimiento.
            if (!asked) files.change { it.copy(failures = it.failures + (r.version to ((it.failures[r.version] ?: 0) + 1))) }
            status = Status("failed", r, problem = why)
        }
        // Nada se baja si el manifiesto no verifica su firma.
        if (!ReleaseSignature.verify(r, releaseKey)) { fail("manifest"); return@synchronized }
        status = Status("downloading", r)
        val dir = files.updateDir().also { Files.createDirectories(it) }
        // Se borran los instaladores bajados antes.
        Files.list(dir).use { s -> s.filter { it.fileName.toString().startsWith("BelnotiaEnCasa-Setup-") }.forEach { runCatching { Files.delete(it) } } }
        val exe = dir.resolve(PcUpdate.fileName(r.version))
        val part = dir.resolve(exe.fileName.toString() + ".part")              // la bajada en curso
        // Progress is the byte count divided by the declared size, so it runs from 0 to 1.
        if (!net.download(r.installer, part, r.size) { status = status.copy(progress = it.toDouble() / r.size) }) {
            fail("download"); return@synchronized
        }
        // The size is checked before the hash, so a truncated or oversized download fails cheaply.
        // The hash is compared as a lowercase hex string.
        if (Files.size(part) != r.size) { runCatching { Files.delete(part) }; fail("size"); return@synchronized }
        if (sha256(part) != r.sha256) { runCatching { Files.delete(part) }; fail("sha256"); return@synchronized }
        // Only a file with the right size and hash gets the final name; REPLACE_EXISTING
        // overwrites any leftover file.
        Files.move(part, exe, StandardCopyOption.REPLACE_EXISTING)
        // Se retiene el archivo antes de comprobarlo: lo que se hashea y se firma es lo que se ejecuta.
        val holding = InstallerHold.open(exe, dataDir) ?: run { runCatching { Files.delete(exe) }; fail("sha256"); return@synchronized }
        holding.use { ch ->
            if (sha256(ch) != r.sha256) { ch.close(); runCatching { Files.delete(exe) }; fail("sha256"); return@use }
            // Firma Authenticode del .exe: si no es aceptable, fuera; si es aceptable sin ser «Valid», se anota.
            val sig = signature(exe)
            if (!Authenticode.acceptable(sig)) {
                ch.close(); runCatching { Files.delete(exe) }; fail("signature"); return@use
            }
            if (sig.status != "Valid") Log.info("update: the installer is not signed (${sig.status}): checked by its size, its SHA-256 and its address only")
            // Antes de lanzar el instalador se anota quién es este PC para las TVs (serverId y
            // certificado); settle() lo compara al relanzar.
            val who = identity()
            // Pending is written before the launch. After the program restarts, settle() compares
            // it with the running version and the current identity.
            files.change { it.copy(pending = Pending(version, r.version, who.serverId, who.fingerprint, clock())) }
            status = Status("installing", r, 1.0)
            Log.info("update: installing ${r.version} (${if (asked) "asked at the PC" else "unattended"}, ${mode.name.lowercase()}); the program stops now and the new one starts")
            // Si el instalador no arranca, se anula lo pendiente.
            if (!launch(exe, PcUpdate.installerArgs(mode, dir.resolve("setup.log")))) {
                files.change { it.copy(pending = null) }; fail("start")
            }
        }
    }
    // Lock object for install().
    private val busy = Any()

    // Tras relanzarse: si esta es la versión anotada, la actualización está hecha y se comprueba que el
    // PC sigue siendo el mismo para las TVs; si esta es más nueva, se olvida lo pendiente; si no, el
    // instalador falló y cuenta como intento.
    internal fun settle() {
        // The outcome depends on the running version: equal to p.to means done, above it means the
        // pending record is stale, and below it means failed. For example, with pending "2.1",
        // running 2.1 is done, 2.2 clears the record, and 2.0 adds one failure. A compare result
        // of null counts as below.
        Launch.forget(mode)
        val p = files.read().pending ?: return
        val now = clock()
        when {
            p.to == version -> {                                       // hecho
                val s = identity()
                // Se compara con lo anotado antes de instalar (servidor y certificado).
                val same = s.serverId == p.serverId && s.fingerprint == p.fingerprint
                if (same) Log.info("update: ${p.from} → ${p.to} done; same PC for the TVs " +
                    "(server ${s.serverId}, certificate ${s.fingerprint.take(16)}…)")
                else Log.warn("update: ${p.from} → ${p.to} done, but this PC is not the same for the TVs: " +
                    "server ${p.serverId} → ${s.serverId}, certificate ${p.fingerprint.take(16)}… → ${s.fingerprint.take(16)}…")
                // Se borran los fallos de esta versión y se guarda el resultado.
                files.change { it.copy(failures = it.failures - p.to, pending = null,
                    done = Done(p.from, p.to, now, same)) }
                // El instalador bajado ya no hace falta.
                val dir = files.updateDir(); if (Files.isDirectory(dir)) Files.list(dir).use { s2 -> s2.filter { it.fileName.toString().startsWith("BelnotiaEnCasa-Setup-") }.forEach { runCatching { Files.delete(it) } } }
            }
            (PcUpdate.compare(version, p.to) ?: 0) > 0 ->              // esta es más nueva que la pendiente
                files.change { it.copy(pending = null) }
            else -> {                                                  // sigue debajo: el instalador falló
                // This failure is counted whether the install was asked for or automatic, unlike
                // the counting in install().
                Log.warn("update: ${p.to} was not installed (still ${version}); see update/setup.log")
                files.change { it.copy(failures = it.failures + (p.to to ((it.failures[p.to] ?: 0) + 1)), pending = null) }
                status = Status("failed", problem = "install")
            }
        }
    }

    fun json(): Map<String, Any?> {
        // The status is read once, so all fields come from one snapshot even if the loop replaces
        // it meanwhile.
        val s = status; val f = files.read(); val r = s.latest
        // El «hecho» solo se muestra durante un día.
        val done = f.done?.takeIf { clock() - it.at < 86_400_000 }
        // The done entry is dropped after 86_400_000 ms, which is 24 hours, and stuck uses the
        // same threshold of 2 failures as tick().
        return mapOf(
            "state" to s.state,
            "version" to version,
            "latest" to r?.version,
            "notes" to r?.notes,
            "forced" to (r != null && PcUpdate.forced(r, version)),
            "progress" to s.progress,
            "problem" to s.problem,
            "auto" to f.auto,
            "mode" to mode.name.lowercase(),
            "unattended" to mode.unattended,
            "checkedAt" to f.checkedAt,
            "stuck" to (r != null && (f.failures[r.version] ?: 0) >= PcUpdate.MAX_FAILURES),
            "done" to done?.let { mapOf("from" to it.from, "to" to it.to, "at" to it.at, "kept" to it.kept) },
        )
    }

    // Streams the file in 64 KiB blocks and returns 64 lowercase hex characters, which is the form
    // compared with r.sha256.
    private fun sha256(p: Path): String {
        val d = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(p).use { i -> val b = ByteArray(65536); var n: Int
            while (i.read(b).also { n = it } >= 0) d.update(b, 0, n) }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // Reads by absolute position, so the channel's own position is not moved, and it stops at end
    // of file.
    private fun sha256(ch: FileChannel): String {
        val d = MessageDigest.getInstance("SHA-256")
        val b = ByteBuffer.allocate(65536); var pos = 0L
        while (true) {
            b.clear()
            val n = ch.read(b, pos)
            if (n < 0) break
            d.update(b.array(), 0, n); pos += n
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // Estado visible de la actualización; progress va de 0 a 1.
    data class Status(val state: String = "none", val latest: PcRelease? = null, val progress: Double = 0.0, val problem: String? = null)
}
