/*
 * Tracks which TVs are reading from this PC and reports the PC's state and power switches to them.
 * Every served read goes through reading, which raises a per-token counter and stamps the time it
 * ended. That lets watching and the power refusals see a TV while a read is open and for RECENT_MS
 * after. Reads from outside also pass through readingAway, which admits them against a cap under
 * one lock. status gives full data, and power acts, only for a TV with control; power hands the
 * system command to a delayed daemon thread. watchSleep sets the awake time from boot and wake
 * sources, then moves it forward whenever a tick comes late; the clock, disks, network, boot and
 * wake lookups and the command runner are passed in as functions, defaulting to the companion and
 * Commands.
 */
package app.belnotia.home

import app.belnotia.core.home.PcState
import app.belnotia.core.home.WakeOnLan
import java.net.Inet4Address
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Instant
import java.util.Base64
import java.util.Comparator
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * What this PC tells the TVs sharing it about the PC itself, and the two switches that turn it off
 * or suspend it, allowed only to a TV the owner marked for control.
 */
class PcPower(
    private val store: StateStore,
    private val name: String,
    private val version: String,
    private val transcoding: () -> Int = { 0 },
    private val executor: (PcState.Action) -> Boolean = Commands::run,
    private val actions: List<PcState.Action> = Commands.actions(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val delayMs: Long = 2_000L,
    private val disks: (List<String>) -> List<PcState.Disk> = Companion::disksOf,
    private val lan: (InetAddress?) -> PcState.Lan? = Companion::lanFor,
    private val boot: () -> Long? = Companion::bootSeconds,
    private val lastWake: () -> Long? = Companion::lastWakeMillis,
    private val awayMax: () -> Int =
        { PcState.AWAY_MAX },
) {

    // How many open readings each TV has.
    private val open = ConcurrentHashMap<String, AtomicInteger>()

    // When each TV stopped reading: it still counts as watching for [RECENT_MS] after.
    private val lastRead = ConcurrentHashMap<String, Long>()

    // When this instance started, and since when the PC has been awake: set back to the last boot
    // or wake found before the start, and forward when a sleep is noticed.
    private val startedAt = clock()
    // Volatile because the sleep-watch thread writes it while request threads read it in status;
    // it starts equal to startedAt, which learnAwake takes as the sign it has not yet been moved.
    @Volatile private var awakeAt = startedAt

    // The same counts for the TVs reading from outside.
    private val awayOpen = ConcurrentHashMap<String, AtomicInteger>()
    private val awayLastRead = ConcurrentHashMap<String, Long>()

    // Checking for a free place from outside and taking it happen under one lock, so two TVs
    // arriving together cannot both take the last place.
    private val awayLock = Any()

    /**
     * The TVs watching from outside: open away readings, and any that stopped less than
     * [RECENT_MS] ago.
     */
    fun watchingAway(): Set<String> {
        // One clock reading serves the whole pass, so both maps are judged against the same
        // moment.
        val now = clock()
        val tokens = HashSet<String>()
        awayOpen.forEach { (token, n) -> if (n.get() > 0) tokens.add(token) }
        // A token found in both maps is added once, since the result is a set. Example: a read
        // that ended at 100_000 still counts at now 150_000, but no longer at 160_000.
        awayLastRead.forEach { (token, at) -> if (now - at < RECENT_MS) tokens.add(token) }
        return tokens
    }

    /** The no a TV gets when it watches from outside and the places there are held by others; null if it fits. */
    fun awayRefusal(token: String): String? {
        val counted = watchingAway()
        // The token is taken out of the count and passed separately, so awayAdmits is told whether
        // this TV already holds a place instead of counting it against itself.
        if (PcState.awayAdmits((counted - token).size, counted.contains(token), awayMax())) return null
        return refusal(counted)
    }

    /** Logs the refusal and builds its body: how many places there are and who holds them. */
    private fun refusal(counted: Set<String>): String {
        val tvs = store.get().tvs
        val max = awayMax()
        Log.info("away: a TV refused, $max of $max places from outside taken")
        // Tokens with no matching TV in the store are dropped from the names, so the list can be
        // shorter than the number of places taken.
        val names = counted.mapNotNull { token -> tvs.firstOrNull { it.token == token }?.name }
        return PcState.awayFullJson(max, names)
    }

    /**
     * Runs [read] as a reading from outside when a place is free: checking the places and taking
     * one are a single act under the lock. Null when it ran; otherwise the refusal body.
     */
    fun readingAway(token: String, read: () -> Unit): String? {
        // The away counter is raised inside the lock, so the next caller's watchingAway already
        // sees this TV. The read itself runs outside the lock, so a long read does not block other
        // admissions.
        synchronized(awayLock) {
            val counted = watchingAway()
            if (!PcState.awayAdmits((counted - token).size, counted.contains(token), awayMax())) {
                return refusal(counted)
            }
            awayOpen.computeIfAbsent(token) { AtomicInteger() }.incrementAndGet()
        }
        try {
            // Going through reading also counts the TV in watching, so a reader from outside holds
            // back power switches just like a local one.
            reading(token, read)
        } finally {
            awayOpen[token]?.decrementAndGet()
            // Stamped after the counter drops, so the TV keeps counting as an away watcher for
            // RECENT_MS after the read ends.
            awayLastRead[token] = clock()
        }
        return null
    }

    /**
     * Run [read] — serving a movie, a playlist, a thumbnail — with the reading counted, so the PC
     * knows who is watching.
     */
    fun <T> reading(token: String, read: () -> T): T {
        // Counters are per token and never removed. Overlapping reads by one TV stack: two open
        // reads make 2, and the TV counts as open until both finish.
        open.computeIfAbsent(token) { AtomicInteger() }.incrementAndGet()
        try {
            return read()
        } finally {
            open[token]?.decrementAndGet()
            // The end time is written whether read returns or throws, and it starts the RECENT_MS
            // window.
            lastRead[token] = clock()
        }
    }

    /** The TVs counted as watching this PC: open readings, and any that just stopped reading. */
    fun watching(): Set<String> {
        val now = clock()
        val tokens = HashSet<String>()
        open.forEach { (token, n) -> if (n.get() > 0) tokens.add(token) }
        lastRead.forEach { (token, at) -> if (now - at < RECENT_MS) tokens.add(token) }
        return tokens
    }

    /**
     * The PC's state as a TV sees it: everything for a TV allowed to control this PC, only the id,
     * name, version and time awake otherwise.
     */
    fun status(asker: Tv, from: InetAddress?): PcState.Status {
        if (!asker.control) {
            // Seconds awake, floored at zero if the clock stepped back: an awakeAt 10_000 ms
            // before now gives 10.
            val upSeconds = (clock() - awakeAt).coerceAtLeast(0L) / 1_000
            return PcState.Status(
                store.get().serverId, name, version, upSeconds,
                null, emptyList(), 0, 0, emptyList(), null, emptyList(), false,
            )
        }
        val tvs = store.get().tvs
        val reading = watching()
        val names = reading.mapNotNull { token -> tvs.firstOrNull { it.token == token }?.name }
        // How long this PC has been awake: since the last wake, or since it started.
        val now = clock()
        val serverId = store.get().serverId
        val upSeconds = (now - awakeAt).coerceAtLeast(0L) / 1_000
        // A boot time that fails to read gives null rather than failing the whole status.
        val bootSecs: Long? = runCatching { boot() }.getOrNull()
        // The count excludes the asker, while names still includes it when it is reading.
        val size = (reading - asker.token).size
        val transcodingValue = transcoding()
        // A disk that cannot be read must not break the page: the list is then empty.
        val diskList = runCatching { disks(store.get().folders) }.getOrElse { emptyList() }
        // lan gets the asker's address, so the address reported is the one on the asker's network;
        // any failure leaves it null.
        val lanValue = runCatching { lan(from) }.getOrNull()
        return PcState.Status(
            serverId, name, version, upSeconds, bootSecs, names, size, transcodingValue, diskList,
            lanValue, actions,
        )
    }

    /**
     * A switch, answered at once and carried out after [delayMs]. Refused while other TVs are
     * reading, unless forced ([PcState.refuses]).
     */
    fun power(asker: Tv, action: PcState.Action?, force: Boolean): Pair<Int, String> {
        // The checks run in a fixed order, each with its own status code: control first, then a
        // missing action, then one this system cannot run, then other readers.
        if (!asker.control) return 403 to """{"error":"control","reason":"this TV may not control this PC: allow it on the PC's page"}"""
        if (action == null) return 400 to """{"error":"do"}"""
        if (action !in actions) return 501 to """{"error":"unsupported"}"""
        // The asker's own reads never hold back its own switch.
        val others = watching() - asker.token
        if (PcState.refuses(others.size, force)) {
            val tvs = store.get().tvs
            val names = others.mapNotNull { token -> tvs.firstOrNull { it.token == token }?.name }
            return 409 to Json.write(mapOf("error" to "playing", "tvs" to names))
        }
        Log.info(
            "power: \"${asker.name}\" asked this PC to ${if (action == PcState.Action.OFF) "shut down" else "suspend"}" +
                if (others.isNotEmpty()) " (forced, ${others.size} TV reading)" else "",
        )
        // The state is saved before the system is asked to turn off or suspend.
        store.flush()
        // The answer goes out first: the request runs after the delay on its own thread.
        Thread({
            // An interrupted sleep still goes on to run the action. An executor that throws counts
            // as not taken, like one that returns false. The thread is a daemon, so it does not
            // keep the JVM alive.
            runCatching { Thread.sleep(delayMs) }
            if (!runCatching { executor(action) }.getOrDefault(false)) {
                Log.warn("power: the system did not take the request")
            }
        }, "power").apply { isDaemon = true }.start()
        // The delay is reported in seconds: the default 2_000 ms gives 2.0.
        return 202 to Json.write(mapOf("ok" to true, "do" to action.word, "in" to delayMs / 1_000.0))
    }

    object Commands {
        /**
         * Read once when the object loads. A missing os.name counts as neither Windows nor macOS,
         * so the systemctl commands are used.
         */
        private val os = System.getProperty("os.name") ?: ""
        private val windows = os.startsWith("Windows")
        private val mac = os.startsWith("Mac")

        /**
         * The switches that will work here: on Windows and macOS both, elsewhere only when
         * systemctl is there.
         */
        fun actions(): List<PcState.Action> = when {
            windows || mac -> PcState.Action.entries.toList()
            // Elsewhere the switches are offered only if systemctl is executable at one of these
            // two paths. Otherwise the list is empty and power answers 501 for every action.
            Files.isExecutable(Paths.get("/usr/bin/systemctl")) ||
                Files.isExecutable(Paths.get("/bin/systemctl")) -> PcState.Action.entries.toList()
            else -> emptyList()
        }

        /**
         * The command that goes with an action on this system — exec form, never a shell string.
         */
        fun command(
            action: PcState.Action,
            windows: Boolean = this.windows,
            mac: Boolean = this.mac,
        ): List<String>? = when {
            // Windows shutdown is forced and immediate. Windows suspend runs SLEEP_PS in encoded
            // form, so the script's quotes and newlines need no escaping.
            windows && action == PcState.Action.OFF -> listOf("shutdown.exe", "/s", "/f", "/t", "0")
            windows -> listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded(SLEEP_PS))
            mac && action == PcState.Action.OFF -> listOf("shutdown", "-h", "now")
            mac -> listOf("pmset", "sleepnow")
            // Any other system uses systemctl, the same tool that actions checks for.
            action == PcState.Action.OFF -> listOf("systemctl", "poweroff")
            else -> listOf("systemctl", "suspend")
        }

        fun run(action: PcState.Action): Boolean {
            val cmd = command(action) ?: return false
            // Errors are merged into the output, so the text read on failure can come from either
            // stream.
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // Only a command that ends within ten seconds with a non-zero code counts as refused;
            // one still running then, or ending with 0, counts as taken.
            if (p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() != 0) {
                // A command that ended with an error counts as not taken, and is logged with the
                // first line it printed.
                val said = runCatching { p.inputStream.readNBytes(2_000).toString(StandardCharsets.UTF_8).trim() }.getOrDefault("")
                // The log carries the command name, the exit code and at most 200 characters of
                // the first line, taken from at most 2_000 bytes read.
                Log.warn("power: ${cmd.first()} ended with ${p.exitValue()}${if (said.isNotEmpty()) ": " + said.lines().first().take(200) else ""}")
                return false
            }
            return true
        }

        /**
         * The script as PowerShell's -EncodedCommand takes it: Base64 of its UTF-16LE bytes, passed
         * as one argument.
         */
        fun encoded(script: String): String =
            Base64.getEncoder().encodeToString(script.toByteArray(StandardCharsets.UTF_16LE))

        /**
         * Suspends Windows through SetSuspendState, after switching on the shutdown privilege the
         * call needs; exits with 1 when the call fails.
         */
        private val SLEEP_PS = """
Add-Type -TypeDefinition @'
using System;
using System.Runtime.InteropServices;
public static class BelnotiaSleep {
    [StructLayout(LayoutKind.Sequential, Pack = 1)] struct Privilege { public int Count; public long Luid; public int Attributes; }
    [DllImport("kernel32.dll")] static extern IntPtr GetCurrentProcess();
    [DllImport("advapi32.dll", SetLastError = true)] static extern bool OpenProcessToken(IntPtr process, int access, out IntPtr token);
    [DllImport("advapi32.dll", SetLastError = true)] static extern bool LookupPrivilegeValue(string host, string name, out long luid);
    [DllImport("advapi32.dll", SetLastError = true)] static extern bool AdjustTokenPrivileges(IntPtr token, bool none, ref Privilege state, int length, IntPtr previous, IntPtr returned);
    [DllImport("powrprof.dll", SetLastError = true)] static extern bool SetSuspendState(bool hibernate, bool force, bool wakeEventsOff);
    public static bool Sleep() {
        IntPtr token;
        if (!OpenProcessToken(GetCurrentProcess(), 0x28, out token)) return false;
        Privilege p = new Privilege();
        p.Count = 1;
        p.Attributes = 2;
        if (!LookupPrivilegeValue(null, "SeShutdownPrivilege", out p.Luid)) return false;
        AdjustTokenPrivileges(token, false, ref p, 0, IntPtr.Zero, IntPtr.Zero);
        return SetSuspendState(false, false, false);
    }
}
'@
if (-not [BelnotiaSleep]::Sleep()) { exit 1 }
        """.trimIndent()
    }

    companion object {
        const val WAY_HEADER = "X-Belnotia-Way"
        /**
         * How long a TV stays counted as watching after its last read ends: 60_000 ms, one minute.
         */
        const val RECENT_MS = 60_000L
        private const val TICK_MS = 5_000L
        /**
         * A tick normally arrives after TICK_MS. A gap over TICK_MS plus SLEPT_MS, such as 35_001
         * ms, is taken as sleep, while a late tick within 35_000 ms is not.
         */
        private const val SLEPT_MS = 30_000L

        /**
         * More than a tick and [SLEPT_MS] passed between two ticks: the machine was asleep.
         */
        internal fun sleptBetween(last: Long, now: Long): Boolean = now - last > TICK_MS + SLEPT_MS

        /**
         * Whether a route serves a film: for HLS the segments and not the playlist, otherwise any
         * file whose type is video.
         */
        fun isFilm(route: String): Boolean {
            // Query and directories are dropped first: '/hls/a/seg1.ts?x=1' gives the name
            // 'seg1.ts' and the extension 'ts', so it counts as a film, while 'index.m3u8' does
            // not.
            val name = route.substringBefore('?').substringAfterLast('/')
            val ext = name.substringAfterLast('.', "").lowercase()
            // Outside /hls/, an unknown content type counts as not a film.
            return if (route.startsWith("/hls/")) ext != "m3u8" else FileServe.contentType(name)?.startsWith("video/") ?: false
        }

        /** The disks the configured folders are on, each reported once no matter how many it holds. */
        fun disksOf(folders: List<String>): List<PcState.Disk> {
            // A LinkedHashMap keeps the disks in the order their first folder appears.
            val seen = LinkedHashMap<String, PcState.Disk>()
            folders.forEach { folder ->
                val path = runCatching { Paths.get(folder) }.getOrNull() ?: return@forEach
                // Missing or non-directory folders, unreadable stores and stores reporting no
                // space are each skipped, so one bad folder does not drop the rest.
                if (!Files.isDirectory(path)) return@forEach
                val store = runCatching { Files.getFileStore(path) }.getOrNull() ?: return@forEach
                val total = runCatching { store.totalSpace }.getOrDefault(0L)
                if (total <= 0L) return@forEach
                // A Windows drive is keyed and named by its letter; any other store is keyed by the
                // store itself and named by its label, or its root when it has none.
                val root = path.root?.toString() ?: "/"
                // Example: folders C:\Movies and C:\Shows both have the root C:\, three characters
                // ending in a backslash, so both key to C:\ and the second is skipped. A Unix root
                // '/' falls back to the store's string.
                val key = if (root.length <= 3 && root.endsWith("\\")) root.uppercase() else store.toString()
                if (key in seen) return@forEach
                val fsName = runCatching { store.name() }.getOrDefault("")
                // A store whose name only repeats the root gets no label.
                val label = if (fsName != root) fsName else ""
                val name = when {
                    // A Windows drive shows as C: without the backslash, whatever its label.
                    root.endsWith("\\") -> root.uppercase().removeSuffix("\\")
                    label.isNotEmpty() -> label
                    else -> root
                }
                // Free space is the space usable by this process, or 0 when it cannot be read.
                val free = runCatching { store.usableSpace }.getOrDefault(0L)
                seen[key] = PcState.Disk(name, label, free, total)
            }
            return seen.values.toList()
        }

        /**
         * Case-insensitive, and matched against the interface's display name and name joined by a
         * space.
         */
        private val WIFI = Regex("(?i)wi-?fi|wireless|wlan|802\\.11")

        /**
         * This PC's network as seen from the TV: the private IPv4 address on the same network as
         * [from], else the first one, with its MAC, broadcast address and whether it is Wi-Fi.
         */
        fun lanFor(from: InetAddress?): PcState.Lan? {
            val all = Net.privateIpv4()
            val on = from as? Inet4Address
            // With no private IPv4 address at all there is no network to report, and the result is
            // null. A null or non-IPv4 asker falls back to the first address.
            val local = on?.let { far -> all.firstOrNull { it.sameNetwork(far) } } ?: all.firstOrNull() ?: return null
            // Only a six-byte hardware address is a MAC a wake packet can use.
            val mac = runCatching { local.nif.hardwareAddress }.getOrNull()
                ?.takeIf { it.size == 6 }
                ?.let(WakeOnLan::macText)
            // The broadcast is taken from the interface address equal to the chosen one; none, or
            // an error, leaves it null.
            val broadcast = runCatching {
                local.nif.interfaceAddresses
                    .firstOrNull { it.address == local.address }?.broadcast?.hostAddress
            }.getOrNull()
            val wifi = local.nif.displayName.orEmpty().let { "$it ${local.nif.name.orEmpty()}" }.let(WIFI::containsMatchIn)
            return PcState.Lan(mac, local.ip, broadcast, wifi)
        }

        /**
         * When Windows last woke from sleep, from the System event log (Power-Troubleshooter event 1);
         * null on other systems or when it cannot be read.
         */
        fun lastWakeMillis(): Long? {
            val os = System.getProperty("os.name") ?: ""
            if (!os.startsWith("Windows")) return null
            // Only the newest matching event is requested. Without one, the output holds no
            // parseable time and the result is null.
            val script = "(Get-WinEvent -FilterHashtable @{LogName='System';ProviderName='Microsoft-Windows-Power-Troubleshooter';Id=1} -MaxEvents 1 -ErrorAction SilentlyContinue).TimeCreated.ToUniversalTime().ToString('o')"
            return runCatching {
                // Ff.run drains the output while it waits; a process still running after 20
                // seconds is killed, and the result is null.
                val out = Ff.run(listOf("powershell", "-NoProfile", "-NonInteractive", "-Command", script), timeoutMs = 20_000)
                    ?.second?.trim() ?: return null
                // Only the last output line is parsed, as an ISO-8601 instant that the script has
                // already turned to UTC.
                Instant.parse(out.lines().last().trim()).toEpochMilli()
            }.getOrNull()
        }

        /**
         * Seconds since the system booted, taken from the oldest process start; null when unknown.
         */
        fun bootSeconds(): Long? {
            // Processes whose start time is hidden are skipped. The earliest visible start stands
            // for the boot, and no visible start gives null.
            val started = ProcessHandle.allProcesses()
                .map { it.info().startInstant() }
                .filter(Optional<Instant>::isPresent)
                .map { it.get().toEpochMilli() }
                .min(Comparator.naturalOrder())
                .orElse(null) ?: return null
            // A start later than now, from a clock change, gives null instead of a negative age.
            return ((System.currentTimeMillis() - started) / 1_000).takeIf { it >= 0 }
        }
    }

    /**
     * Notices that the machine slept: a tick arriving much later than expected means it did, and
     * the PC has been awake since that tick.
     */
    fun watchSleep() {
        Thread({
            // learnAwake runs on this thread before the first tick, so the process and event-log
            // lookups do not hold up the caller.
            learnAwake()
            var last = clock()
            while (true) {
                try {
                    Thread.sleep(TICK_MS)
                } catch (e: InterruptedException) {
                    // Interrupting the thread is the only way out of the loop.
                    return@Thread
                }
                val now = clock()
                // Example: last at 0 and now at 600_000 after a ten-minute sleep. The gap passes
                // 35_000, awakeAt becomes 600_000 and the log says about 10 min.
                if (sleptBetween(last, now)) {
                    awakeAt = now
                    Log.info("power: back from sleep after about ${(now - last) / 60_000} min")
                }
                last = now
            }
        }, "sleep-watch").apply { isDaemon = true }.start()
    }

    /**
     * Sets [awakeAt] back to when the machine last booted or woke, if that was before this start.
     */
    internal fun learnAwake() {
        // boot gives seconds, which are turned into milliseconds and subtracted from startedAt:
        // 3_600 seconds gives a point an hour before the start.
        val bootAt = runCatching { boot() }.getOrNull()?.let { startedAt - it * 1_000 }
        // A wake after this start is not the one that led to it.
        val wakeAt = runCatching { lastWake() }.getOrNull()?.takeIf { it <= startedAt }
        // The later of the boot and the wake is when the machine last came up.
        (listOfNotNull(bootAt, wakeAt)).maxOrNull()?.let {
            // The awake time is only ever moved back, and only while awakeAt still equals the
            // start time, so a sleep already noticed by watchSleep is not overwritten.
            if (it < startedAt && awakeAt == startedAt) awakeAt = it
        }
    }
}
