/*
 * Runs the ffmpeg and ffprobe binaries. run is for short probes: it drains the output while the
 * process runs and kills it on timeout. probe reads ffprobe's JSON into a MediaInfo with
 * ffprobe's own codec and transfer names, which PlayRule, Plans and VideoStream compare. peak
 * scans the video packets for the busiest window of about one segment. start launches the long
 * transcodes for Transcoder, which reads their two streams itself.
 */
package app.belnotia.home

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Lanza ffmpeg y ffprobe. */
object Ff {
    private val windows = System.getProperty("os.name").startsWith("Windows")

    /** At most this much output is kept from a run; the rest is read and dropped. */
    private const val KEEP = 4 * 1024 * 1024

    /** The null device, for a child's stdin. */
    fun nullFile(): File = File(if (windows) "NUL" else "/dev/null")

    /** Starts a transcode; stdout and stderr stay apart. Throws if it cannot start. */
    fun start(pb: ProcessBuilder): Process = pb.start()

    /**
     * Runs [cmd] and returns (exit code, stdout); stderr is dropped. Null if it cannot be launched
     * or outlives [timeoutMs], in which case it is killed.
     */
    fun run(cmd: List<String>, timeoutMs: Long): Pair<Int, String>? {
        val p = runCatching {
            ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD)
                .redirectInput(ProcessBuilder.Redirect.from(nullFile())).start()
        }.getOrNull() ?: return null
        val out = ByteArrayOutputStream()
        // The reader keeps the pipe empty, or a chatty child would block on a full pipe.
        val reader = Thread({
            runCatching {
                p.inputStream.use { input ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        synchronized(out) { if (out.size() < KEEP) out.write(buf, 0, n) }
                    }
                }
            }
        }, "ff-run").apply { isDaemon = true; start() }
        val done = runCatching { p.waitFor(timeoutMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (!done) {
            p.destroyForcibly()
            return null
        }
        reader.join(2_000)
        return p.exitValue() to synchronized(out) { out.toString(StandardCharsets.UTF_8) }
    }

    /** ffprobe's view of [file], or null if it fails. */
    fun probe(tools: FfTools, file: Path): MediaInfo? = runCatching {
        val r = run(listOf(tools.ffprobe.toString(), "-v", "error", "-print_format", "json",
            "-show_format", "-show_streams", file.toString()), timeoutMs = 30_000)
        if (r == null || r.first != 0) return null
        val root = Json.obj(r.second)
        // Unreadable output reads as an empty object, which has no format: a failed probe.
        val format = root["format"] as? Map<*, *> ?: return null
        val streams = (root["streams"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val video = streams.firstOrNull {
            it["codec_type"] == "video" && num((it["disposition"] as? Map<*, *>)?.get("attached_pic")) != 1.0
        }?.let { v ->
            VideoStream(
                index = num(v["index"])?.toInt() ?: return null,
                codec = v["codec_name"] as? String ?: "",
                width = num(v["width"])?.toInt() ?: 0,
                height = num(v["height"])?.toInt() ?: 0,
                pixFmt = v["pix_fmt"] as? String ?: "",
                transfer = v["color_transfer"] as? String ?: "",
                fps = rate(v["avg_frame_rate"]) ?: rate(v["r_frame_rate"]),
            )
        }
        val audio = streams.filter { it["codec_type"] == "audio" }.mapNotNull { a ->
            AudioStream(
                index = num(a["index"])?.toInt() ?: return@mapNotNull null,
                codec = a["codec_name"] as? String ?: "",
                channels = num(a["channels"])?.toInt() ?: 0,
                bitrate = num(a["bit_rate"])?.toLong() ?: 0L,
                language = (a["tags"] as? Map<*, *>)?.get("language") as? String ?: "",
            )
        }
        MediaInfo(
            duration = num(format["duration"]) ?: 0.0,
            bitrate = num(format["bit_rate"])?.toLong() ?: 0L,
            video = video,
            audio = audio,
        )
    }.getOrNull()

    /**
     * The peak bit rate in bit/s: the most video bytes in any window of one segment (or the whole
     * film, if shorter), plus the audio, and never below the average. Falls back to the average
     * when the scan fails.
     */
    fun peak(tools: FfTools, file: Path, info: MediaInfo): Long = runCatching {
        val v = info.video ?: return info.bitrate
        var window = Hls.segment(v.fps).first
        if (info.duration > 0.0) window = minOf(window, info.duration)
        val p = ProcessBuilder(listOf(tools.ffprobe.toString(), "-v", "error", "-select_streams", "${v.index}",
            "-show_entries", "packet=pts_time,dts_time,size", "-of", "compact=p=0", file.toString()))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .redirectInput(ProcessBuilder.Redirect.from(nullFile())).start()
        // A slow disk or a huge file must not hold /play for ever: the scan is killed after 2 min.
        val watchdog = CompletableFuture.runAsync({ p.destroyForcibly() },
            CompletableFuture.delayedExecutor(120, TimeUnit.SECONDS))
        val times = ArrayDeque<Double>()
        val sizes = ArrayDeque<Long>()
        var sum = 0L
        var most = 0L
        try {
            p.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    var t: Double? = null
                    var size: Long? = null
                    for (kv in line.split('|')) {
                        val value = kv.substringAfter('=')
                        when (kv.substringBefore('=')) {
                            "dts_time" -> value.toDoubleOrNull()?.let { t = it }
                            "pts_time" -> if (t == null) t = value.toDoubleOrNull()
                            "size" -> size = value.toLongOrNull()
                        }
                    }
                    val at = t ?: continue
                    val bytes = size ?: continue
                    times.addLast(at); sizes.addLast(bytes); sum += bytes
                    // The window holds the packets within `window` seconds up to this one.
                    while (times.first() <= at - window) {
                        times.removeFirst(); sum -= sizes.removeFirst()
                    }
                    if (sum > most) most = sum
                }
            }
        } finally {
            watchdog.cancel(false)
        }
        if (!p.waitFor(5, TimeUnit.SECONDS)) { p.destroyForcibly(); return info.bitrate }
        if (p.exitValue() != 0 || most == 0L) return info.bitrate
        val audio = info.audio.sumOf { it.bitrate }
        maxOf((most * 8 / window).toLong() + audio, info.bitrate)
    }.getOrDefault(info.bitrate)

    private fun num(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /** "24000/1001" → (24000, 1001); null for "0/0" or anything unreadable. */
    private fun rate(v: Any?): Pair<Int, Int>? {
        val s = v as? String ?: return null
        val n = s.substringBefore('/').toIntOrNull() ?: return null
        val d = s.substringAfter('/', "1").toIntOrNull() ?: return null
        return if (n > 0 && d > 0) n to d else null
    }
}
