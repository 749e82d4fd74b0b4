/*
 * Transcodes a media file into HLS segments on demand, each requested segment being produced by at
 * most one ffmpeg process per session. segment() finds or creates the session for a token and
 * file, starts or restarts ffmpeg when the wanted segment is outside the current run's reach, and
 * then waits on the session's condition. Each run has two worker tasks. One keeps the last stderr
 * lines; the other drains stdout and reads list.csv, recording finished segments in the session
 * and signalling waiters. Session state is guarded by the session lock, and the session map by
 * synchronized(sessions). The reaper and stop() end sessions, killing their ffmpeg and deleting
 * their directories.
 */
package app.belnotia.home

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Transcodificação a pedido para a saída HLS. Cada sessão tem no máximo um
 * ffmpeg vivo, que recomeça quando o reprodutor pede um segmento fora do
 * alcance da rodada atual, e a sessão se encerra por inatividade.
 *
 * O ffmpeg avança à medida que o reprodutor puxa: fica no máximo [maxAhead]
 * segmentos à frente do último pedido.
 */
class Transcoder(
    val tools: FfTools,
    private val temp: Path,
    private val maxSessions: Int = 2,
    private val idleMillis: Long = 60_000L,
    private val ahead: Int = AHEAD,
    private val maxAhead: Int = MAX_AHEAD,
) {
    /**
     * Daemon threads that run the encoder and HEVC probes plus the stderr and stdout readers of
     * every run, so none of them blocks a caller or keeps the JVM alive.
     */
    private val worker = Executors.newCachedThreadPool { r -> Thread(r, "transcode").apply { isDaemon = true } }

    /** A sonda do codificador começa já, fora do caminho de quem pede um segmento. */
    private val encoderProbe: CompletableFuture<String?> = CompletableFuture.supplyAsync({
        tools.probeEncoder().also { tools.toneMap } // força a sonda do tone mapping junto
    }, worker)

    /**
     * A single thread calls reap() every 5 s, starting 5 s after construction; with a fixed delay,
     * one pass never overlaps the next.
     */
    private val reaper: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "transcode-reaper").apply { isDaemon = true }
    }

    /**
     * Probe and peak results are cached by key(), so a file replaced under the same path misses
     * the cache; past 5,000 entries the whole map is cleared rather than evicting single entries.
     */
    private val infos = ConcurrentHashMap<String, MediaInfo>()
    private val peaks = ConcurrentHashMap<String, Long>()
    /**
     * Not thread-safe on its own: every read and write goes through synchronized(sessions), and
     * insertion order is not used for eviction.
     */
    private val sessions = LinkedHashMap<String, Session>()

    @Volatile private var stopped = false

    /**
     * Counts ffmpeg processes successfully launched across all sessions.
     */
    @Volatile var runsStarted = 0
        private set

    init {
        // Apaga o que sobrou de uma execução anterior.
        runCatching { temp.toFile().deleteRecursively() }
        Files.createDirectories(temp)
        reaper.scheduleWithFixedDelay(::reap, 5, 5, TimeUnit.SECONDS)
    }

    /**
     * Evaluating this may wait up to 30 s on the encoder probe; it is true only when the H.264
     * accelerator is h264_nvenc and the 10-bit HEVC probe also succeeds.
     */
    val hevc: Boolean by lazy { encoder == "h264_nvenc" && tools.probeHevc10() }

    init {
        // A sonda do HEVC começa já, fora do caminho de quem pede um segmento.
        worker.execute { runCatching { hevc } }
    }

    /** Acelerador a usar. Espera até 30 s pela sonda; null se ela falhar. */
    val encoder: String?
        get() = runCatching { encoderProbe.get(30, TimeUnit.SECONDS) }.getOrNull()

    /** Chave por conteúdo: arquivo trocado sob o mesmo nome não serve o que estava no cache. */
    private fun key(file: Path): String {
        // A file that cannot be read gets -1 for size and time, giving a key such as "path|-1|-1".
        val size = runCatching { Files.size(file) }.getOrDefault(-1L)
        val modified = runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(-1L)
        return "$file|$size|$modified"
    }

    fun info(file: Path): MediaInfo? {
        val k = key(file)
        infos[k]?.let { return it }
        // A failed probe is not cached, so the next call probes again.
        val i = Ff.probe(tools, file) ?: return null
        if (infos.size > 5_000) infos.clear()
        infos[k] = i
        return i
    }

    fun peak(file: Path, info: MediaInfo): Long {
        val k = key(file)
        peaks[k]?.let { return it }
        // Computed once per content key and reused for every later request on the same unchanged
        // file.
        val p = Ff.peak(tools, file, info)
        if (peaks.size > 5_000) peaks.clear()
        peaks[k] = p
        return p
    }

    // --- Segmentos ---

    /** Caminho do segmento `n`, produzindo-o se a sessão ainda não o tiver. */
    fun segment(file: Path, info: MediaInfo, token: String, plan: Plan, n: Int): Segment {
        // Out-of-range numbers are answered before any encoder wait or session creation.
        if (n !in 0 until Hls.count(info.duration, plan.segment)) return Segment.Missing
        val encoder = encoder ?: return Segment.Failed("no encoder")
        // The key joins token and file, so each token gets its own session; a null session only
        // happens after stop().
        val s = session("$token|$file", file, plan) ?: return Segment.Busy
        s.lock.withLock {
            // Setting asked before waiting lets this run's drain thread lift its throttle for the
            // new position.
            s.asked = n
            s.touch()
            s.prune(n)

            val deadline = System.currentTimeMillis() + WAIT_MILLIS
            var starts = 0
            while (!s.closed) {
                // The file must still exist on disk; the map entry alone is not enough.
                s.ready[n]?.let { if (Files.isRegularFile(it)) return Segment.Ready(it) }

                val run = s.run
                // With start 10, next 14 and ahead 3, any n in 10..17 is expected from this run; n
                // = 20 or n = 5 restarts ffmpeg at n.
                val coming = run != null && !run.exited && n in run.start..(run.next + ahead)
                if (!coming) {
                    // A killed run says nothing about the file, so only a run that exited on its
                    // own can end the request.
                    if (run != null && run.exited && !run.killed) {
                        // Terminou normalmente antes deste segmento: ele não existe.
                        if (run.code == 0 && n >= run.next && run.next > run.start) return Segment.Missing
                        // The run began at this very segment and produced nothing, so restarting
                        // would fail the same way.
                        if (run.start == n && run.next == run.start) return Segment.Failed("ffmpeg ended with ${run.code}")
                    }
                    // At most two starts per request; the third attempt returns Failed.
                    if (starts++ >= 2) return Segment.Failed("could not start")
                    if (!s.start(n, encoder)) return Segment.Failed("could not start ffmpeg")
                }

                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return Segment.Busy
                // Waiting releases the lock and wakes early on signalAll from readList, from drain
                // on exit, or from end(); the 250 ms cap lets the loop re-check state.
                s.changed.await(minOf(left, 250L), TimeUnit.MILLISECONDS)
                // Quem espera mantém a sessão viva.
                s.touch()
            }
            // Reached only when the session was closed while waiting.
            return Segment.Busy
        }
    }

    sealed interface Segment {
        class Ready(val path: Path) : Segment
        data object Missing : Segment
        data object Busy : Segment
        class Failed(val why: String) : Segment
    }

    // --- Sessões ---

    private fun session(key: String, file: Path, plan: Plan): Session? {
        // Sessions to end are collected under the map lock and ended after it is released.
        val ended = mutableListOf<Session>()
        val s = synchronized(sessions) {
            if (stopped) return null
            val old = sessions[key]
            // Only an open session with an equal plan is reused; a new plan for the same key
            // replaces the session and its ffmpeg.
            if (old != null && !old.closed && old.plan == plan) return old
            if (old != null) {
                sessions.remove(key)
                ended.add(old)
                if (!old.closed) Log.info("transcode: ${file.fileName} goes on at ${plan.width}x${plan.height}, ${plan.kbps} kbit/s (it was ${old.plan.width}x${old.plan.height}, ${old.plan.kbps})")
            }
            // With maxSessions = 2 and two live sessions, the one with the oldest lastAccess is
            // dropped to make room.
            while (sessions.size >= maxSessions) {
                val oldest = sessions.values.minByOrNull { it.lastAccess } ?: break
                sessions.remove(oldest.key)
                ended.add(oldest)
                Log.info("transcode: a third film started, so ${oldest.file.fileName} is ended")
            }
            val created = Session(key, file, plan)
            sessions[key] = created
            created
        }
        // O end() pode bloquear por alguns segundos: fica fora do lock.
        ended.forEach(::end)
        return s
    }

    private fun reap() {
        val now = System.currentTimeMillis()
        val idle = synchronized(sessions) {
            // Idle sessions are removed under the map lock but ended outside it, since end() can
            // block.
            sessions.values.filter { now - it.lastAccess > idleMillis }.onEach { sessions.remove(it.key) }
        }
        for (s in idle) {
            Log.info("transcode: ${s.file.fileName} idle for ${idleMillis / 1000} s: ended")
            end(s)
        }
    }

    private fun end(s: Session) {
        val run = s.lock.withLock {
            // Setting closed and signalling makes every waiter in segment() leave its loop with
            // Busy.
            s.closed = true
            s.changed.signalAll()
            s.run?.also { it.kill() }
        }
        // Espera o ffmpeg sair antes de apagar o diretório.
        run?.let { runCatching { it.process.waitFor(5, TimeUnit.SECONDS) } }
        // O apagamento pode falhar enquanto algo ainda segura os arquivos: tenta de novo.
        repeat(5) {
            // Up to five attempts 200 ms apart, about one second, before giving up with a warning.
            if (!Files.exists(s.dir)) return
            if (s.dir.toFile().deleteRecursively()) return
            Thread.sleep(200)
        }
        Log.warn("transcode: could not delete ${s.dir}")
    }

    fun stop() {
        // stopped is set under the same lock that session() checks, so no session can be created
        // after this point.
        val all = synchronized(sessions) { stopped = true; sessions.values.toList().also { sessions.clear() } }
        reaper.shutdownNow()
        all.forEach(::end)
        // Shut down last; the interrupt makes any drain thread still running destroy its ffmpeg.
        worker.shutdownNow()
    }

    /** Quantas sessões vivas existem. */
    internal val active: Int get() = synchronized(sessions) { sessions.size }

    /**
     * O estado de um (pedido, vídeo, plano): um diretório de saída próprio e, no máximo,
     * um ffmpeg vivo. Tudo aqui é acessado dentro de `lock`, salvo `asked` e
     * `lastAccess`, que outras threads leem sem o lock.
     */
    private inner class Session(val key: String, val file: Path, val plan: Plan) {
        /**
         * Every run of this session writes into its own subdirectory here, and end() deletes the
         * whole tree.
         */
        val dir: Path = Files.createTempDirectory(temp, "s")
        val lock = ReentrantLock()
        val changed = lock.newCondition()
        /**
         * Maps a segment number to the file of whichever run produced it; filled by readList and
         * trimmed by prune.
         */
        val ready = HashMap<Int, Path>()

        var run: Run? = null
        /**
         * Numbers the run subdirectories r0, r1, …, so a new run never writes into the files of
         * one it replaced.
         */
        var runs = 0
        var closed = false

        /** O último segmento que alguém PEDIU, não o que foi servido. */
        @Volatile var asked = -1
        @Volatile var lastAccess = System.currentTimeMillis()

        fun touch() { lastAccess = System.currentTimeMillis() }

        /** Tira do disco os segmentos prontos longe demais, para trás ou para a frente, do pedido atual. */
        fun prune(n: Int) {
            val it = ready.iterator()
            while (it.hasNext()) {
                val (k, p) = it.next()
                // With n = 50, KEEP_BEHIND 3 and maxAhead 30, segments 47..118 stay and the rest
                // are deleted.
                if (k in (n - KEEP_BEHIND)..(n + 2 * maxAhead + 8)) continue
                runCatching { Files.deleteIfExists(p) }
                it.remove()
            }
        }

        /** Puxa o ffmpeg para o segmento pedido. Tem de ser chamado com o lock tomado. */
        fun start(n: Int, encoder: String): Boolean {
            // Only signals the old process to stop and does not wait; its reader threads go on
            // until it exits.
            run?.kill()
            val dir = dir.resolve("r${runs++}")
            Files.createDirectories(dir)
            // Arguments make ffmpeg begin at segment n of the file and follow the session's plan.
            val cmd = FfArgs.build(tools.ffmpeg.toString(), file.toString(), plan, n, encoder, tools.toneMap)
            val r = runCatching {
                Ff.start(
                    ProcessBuilder(cmd)
                        .directory(dir.toFile())
                        // O filho não herda o stdin.
                        .redirectInput(ProcessBuilder.Redirect.from(Ff.nullFile())),
                )
            }.getOrElse {
                Log.warn("transcode: ffmpeg did not start: ${it.message}")
                return false
            }
            // The run becomes current only after the process exists, so a failed launch leaves the
            // previous state in place.
            val run = Run(this, n, dir, r)
            this.run = run
            synchronized(this@Transcoder) { runsStarted++ }
            if (plan.hdr && tools.toneMap == ToneMap.NONE) {
                Log.warn("transcode: this ffmpeg has no zscale/tonemap: HDR goes out without tone mapping")
            }
            Log.info(
                "transcode: ${file.fileName} from segment $n (${"%.1f".format(Locale.ROOT, n * plan.segment)} s) " +
                    "with ${if (plan.hevc) "hevc_nvenc" else encoder}, ${plan.width}x${plan.height}" +
                    (if (plan.hevc) " HDR kept" else if (plan.hdr) " HDR to SDR" else "") +
                    ", ${plan.kbps} kbit/s (max ${plan.maxKbps}), " +
                    "audio ${plan.audios.joinToString(", ") { if (it.copy) "copied" else "AC-3 ${it.kbps} kbit/s" }.ifEmpty { "none" }}",
            )
            // Os dois precisam ser lidos, ou o ffmpeg bloqueia no stderr.
            worker.execute { run.errors() }
            // drain() also sets exited and code, which segment() relies on to decide whether to
            // restart.
            worker.execute { run.drain() }
            return true
        }
    }

    /**
     * One ffmpeg process started at a given segment, writing numbered .ts files and list.csv into
     * its own directory.
     */
    private inner class Run(
        val session: Session,
        /** Segmento em que esta rodada começou. */
        val start: Int,
        val dir: Path,
        val process: Process,
    ) {
        /** Próximo segmento a sair desta rodada. Igual a `start` enquanto não nasceu o primeiro. */
        @Volatile var next = start
        /**
         * exited and code are written under the session lock by drain() and read under it by
         * segment().
         */
        var exited = false
        var code = 0
        @Volatile var killed = false
        /**
         * Only the last 12 stderr lines are kept, for the warning logged on an unexpected exit.
         */
        private val tail = ArrayDeque<String>()
        /**
         * Byte offset of list.csv already parsed; it only advances past whole lines.
         */
        private var listRead = 0L

        fun kill() {
            // The flag is set before destroy(), so the exit that follows is never reported or
            // treated as the end of the file.
            killed = true
            process.destroy()
        }

        fun errors() {
            runCatching {
                process.errorStream.bufferedReader().useLines { lines ->
                    lines.forEach { line -> synchronized(tail) { tail.addLast(line); if (tail.size > 12) tail.removeFirst() } }
                }
            }
        }

        /**
         * Esvazia o stdout do ffmpeg e lê a `list.csv`. Parar de ler o stdout é o
         * que mantém o ffmpeg a no máximo [maxAhead] segmentos à frente do pedido.
         */
        fun drain() {
            val buffer = ByteArray(64 * 1024)
            try {
                process.inputStream.use {
                    while (true) {
                        // With asked 40, start 10 and next 71, 71 − 40 = 31 > 30, so reading
                        // pauses and the full pipe stalls ffmpeg; list.csv is still polled. A
                        // killed run is always read to its end.
                        if (!killed && next - maxOf(session.asked, start) > maxAhead) {
                            readList()
                            Thread.sleep(100)
                            continue
                        }
                        // End of stdout means ffmpeg closed it, normally on exit.
                        if (it.read(buffer) < 0) break
                        readList()
                    }
                }
            } catch (_: IOException) {
            } catch (_: InterruptedException) {
                // Interrupted by worker.shutdownNow(); the process is destroyed so it does not
                // outlive the transcoder.
                process.destroy()
            }
            // -1 if the wait itself fails.
            val code = runCatching { process.waitFor() }.getOrDefault(-1)
            // Picks up lines written between the last read and the exit.
            readList()
            session.lock.withLock {
                exited = true
                this.code = code
                session.changed.signalAll()
            }
            if (code != 0 && !killed) {
                val at = next
                val lines = synchronized(tail) { tail.joinToString(" | ") }
                Log.warn("transcode: ffmpeg ended with $code at segment $at: $lines")
            }
        }

        /** Incorpora ao que já foi servido o que a lista passou a admitir. */
        private fun readList() {
            val list = dir.resolve(FfArgs.LIST)
            val size = runCatching { Files.size(list) }.getOrDefault(0L)
            // Nothing new since the last read; this also covers a list that does not exist yet,
            // whose size counts as 0.
            if (size <= listRead) return

            val bytes = runCatching {
                FileChannel.open(list, StandardOpenOption.READ).use { ch ->
                    val buf = ByteBuffer.allocate((size - listRead).toInt())
                    var at = listRead
                    // Keeps at equal to listRead plus the bytes read so far, reading until the
                    // buffer fills or the file yields no more.
                    while (buf.hasRemaining() && ch.read(buf, at) > 0) at += buf.position() - (at - listRead)
                    buf.array().copyOf(buf.position())
                }
            }.getOrNull() ?: return

            // Só o que terminou de ser escrito: a última linha pode estar no meio.
            val end = bytes.lastIndexOf('\n'.code.toByte())
            if (end < 0) return
            // If the bytes end in the middle of a line, that line is read again in full on the
            // next pass.
            listRead += end + 1

            val numbers = String(bytes, 0, end + 1).lineSequence().mapNotNull {
                // A line such as "12.ts,…" gives 12; lines that do not match are skipped.
                Regex("""^(\d+)\.ts,""").find(it.trim())?.groupValues?.get(1)?.toIntOrNull()
            }.toList()
            if (numbers.isEmpty()) return

            session.lock.withLock {
                for (n in numbers) {
                    session.ready[n] = dir.resolve("$n.ts")
                    // next becomes one past the highest finished segment, never moving backwards.
                    if (n + 1 > next) next = n + 1
                }
                session.changed.signalAll()
            }
        }
    }

    companion object {
        /** Quantos segmentos o ffmpeg deixa de folga à frente do reprodutor. */
        const val AHEAD = 3
        /** ...e até onde ele chega, se o reprodutor parar. */
        const val MAX_AHEAD = 30
        /**
         * Segments this far behind the current request survive prune(), for a player that steps
         * back a little.
         */
        const val KEEP_BEHIND = 3
        /** Quanto tempo um pedido espera pelo seu segmento. */
        const val WAIT_MILLIS = 45_000L

        /**
         * Null when FfTools.find locates no ffmpeg tools.
         */
        fun create(ffmpegDir: Path?, temp: Path): Transcoder? =
            FfTools.find(ffmpegDir)?.let { Transcoder(it, temp) }

        /** Usa ferramentas já encontradas; null se não houver. */
        fun with(tools: FfTools?, temp: Path): Transcoder? = tools?.let { Transcoder(it, temp) }
    }
}
