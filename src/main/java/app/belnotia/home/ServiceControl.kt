/*
 * Starts, stops and queries the BelnotiaEnCasa Windows service by running sc.exe as the current
 * user and turning its exit code and text into State and Outcome values. start and stop both go
 * through control. That treats success, or the code meaning the service is already in that state,
 * as done. On access denied it makes one elevated retry and then polls through await; on any other
 * code it falls back to a fresh state query. Process launching, elevation and sleeping are
 * injected, so tests can replace all three.
 */
package app.belnotia.home

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Drives the Windows *service* from a normal, unprivileged user through
 * `sc.exe`.
 *
 * When a start or stop is refused for lack of rights, it gets ONE elevated
 * attempt through a UAC prompt. The read-only [state] query never prompts.
 */
class ServiceControl(
    /** `sc.exe` with the given arguments → exit code and output. */
    private val sc: (List<String>) -> Pair<Int, String> = ServiceControl::runSc,
    /** One elevated `sc.exe` attempt, through a UAC prompt. */
    private val elevated: (List<String>) -> Boolean = ServiceControl::runElevated,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {

    enum class State { RUNNING, STOPPED, STARTING, STOPPING, MISSING, UNKNOWN }

    enum class Outcome { DONE, DENIED, MISSING, FAILED }

    /** The service's current state, from `sc.exe query`. */
    fun state(): State {
        // Only a plain query is run here, never the elevated path, so reading the state cannot
        // raise a prompt.
        val (code, out) = sc(listOf("query", WinService.NAME))
        return parseState(code, out)
    }

    // Exit code ERROR_SERVICE_ALREADY_RUNNING counts as DONE, so starting a running service is not
    // a failure.
    fun start(): Outcome = control(
        "start", setOf(State.RUNNING, State.STARTING),
        alreadyCode = ERROR_SERVICE_ALREADY_RUNNING,
    )

    // Exit code ERROR_SERVICE_NOT_ACTIVE counts as DONE, so stopping a stopped service is not a
    // failure.
    fun stop(): Outcome = control(
        "stop", setOf(State.STOPPED, State.STOPPING),
        alreadyCode = ERROR_SERVICE_NOT_ACTIVE,
    )

    /** Polls until the service reaches one of [states] (or times out). */
    fun await(states: Set<State>, timeoutMillis: Long, stepMillis: Long = 250): Boolean {
        // waited counts only the sleeps, not the time each query takes. With timeoutMillis 20000
        // and step 250 there are 80 sleeps and 81 state checks before false. A service already in
        // states returns true without sleeping.
        var waited = 0L
        while (state() !in states) {
            if (waited >= timeoutMillis) return false
            sleep(stepMillis)
            waited += stepMillis
        }
        return true
    }

    private fun control(verb: String, wanted: Set<State>, alreadyCode: Int): Outcome {
        val (code, out) = sc(listOf(verb, WinService.NAME))
        when (code) {
            // alreadyCode lets one branch serve both verbs.
            0, alreadyCode -> return Outcome.DONE
            ERROR_SERVICE_DOES_NOT_EXIST -> return Outcome.MISSING
            ERROR_ACCESS_DENIED -> {
                // This user may not control the service: one elevated
                // attempt, then wait for the state asked for.
                Log.info("service: no right to $verb it as this user: asking Windows for permission")
                // A refused prompt or a failed elevated run returns DENIED without polling.
                if (!elevated(listOf(verb, WinService.NAME))) return Outcome.DENIED
                // A successful elevated run is not taken as DONE by itself. The service must reach
                // one of wanted within 20 seconds, or the result is still DENIED.
                return if (await(wanted, timeoutMillis = 20_000)) Outcome.DONE else Outcome.DENIED
            }
            else -> {
                // Only the last non-blank line of the output is logged, keeping the warning to one
                // line.
                Log.warn("service: sc $verb gave $code: ${out.trim().lines().lastOrNull { it.isNotBlank() }.orEmpty()}")
                // The control refused outright, but the service may still
                // have made it to the state asked for.
                return if (state() in wanted) Outcome.DONE else Outcome.FAILED
            }
        }
    }

    companion object {
        const val ERROR_ACCESS_DENIED = 5
        const val ERROR_SERVICE_ALREADY_RUNNING = 1056
        const val ERROR_SERVICE_NOT_ACTIVE = 1062
        const val ERROR_SERVICE_DOES_NOT_EXIST = 1060

        fun parseState(code: Int, out: String): State {
            if (code == ERROR_SERVICE_DOES_NOT_EXIST) return State.MISSING
            // Any other non-zero code gives UNKNOWN without looking at the output.
            if (code != 0) return State.UNKNOWN
            // Takes the single digit before the state name on a line such as ": 4  RUNNING". Only
            // the digit decides: 2 and 5 both become STARTING, and any digit outside 1 to 5 gives
            // UNKNOWN.
            val state = Regex("""(?m):\s*(\d)\s+(STOPPED|START_PENDING|STOP_PENDING|RUNNING|CONTINUE_PENDING|PAUSE_PENDING|PAUSED)\b""")
                .find(out)
                ?: return State.UNKNOWN
            return when (state.groupValues[1].toInt()) {
                1 -> State.STOPPED
                2, 5 -> State.STARTING
                3 -> State.STOPPING
                4 -> State.RUNNING
                else -> State.UNKNOWN
            }
        }

        /** `sc.exe` run for real, stderr merged into the output; -1 when it
         *  cannot run or does not finish within 30 seconds. */
        private fun runSc(args: List<String>): Pair<Int, String> = runCatching {
            val process = ProcessBuilder(listOf("sc.exe") + args)
                .redirectErrorStream(true)
                .start()
            // ISO_8859_1 maps every byte to a char, so decoding never throws whatever code page sc
            // writes. The output is read on another thread, so the wait below bounds a hung sc.
            val out = CompletableFuture.supplyAsync { process.inputStream.readBytes().toString(Charsets.ISO_8859_1) }
            val exited = process.waitFor(30, TimeUnit.SECONDS)
            // On timeout the process is destroyed and -1 is returned with what it wrote.
            // Any exception gives -1 with empty output.
            if (exited) process.exitValue() to out.get(5, TimeUnit.SECONDS)
            else { process.destroy(); -1 to out.get(5, TimeUnit.SECONDS) }
        }.getOrDefault(-1 to "")

        /**
         * `sc.exe` run elevated through PowerShell; false when the prompt is
         * refused, the command fails or it takes longer than five minutes.
         */
        private fun runElevated(args: List<String>): Boolean = runCatching {
            // Start-Process keeps UAC in charge of the prompt and of the
            // elevation itself; -Wait is what turns "launched" into "done".
            val quoted = args.joinToString(",") { "'" + it.replace("'", "''") + "'" }
            // Each argument is wrapped in single quotes, with inner quotes doubled, and joined
            // into a comma-separated array: start and BelnotiaEnCasa become
            // 'start','BelnotiaEnCasa'. exit 0 only means Start-Process finished without error, not
            // what sc itself returned.
            val script = "try { Start-Process -FilePath sc.exe -ArgumentList $quoted " +
                "-Verb RunAs -WindowStyle Hidden -Wait -ErrorAction Stop; exit 0 } catch { exit 1 }"
            val process = ProcessBuilder(
                listOf("powershell.exe",
                    "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-Command", script),
            ).redirectErrorStream(true).start()
            // The output is drained on a background thread so the child cannot stall on a full
            // pipe; the bytes are discarded.
            thread(isDaemon = true) { runCatching { process.inputStream.readBytes() } }
            // The && makes exitValue be read only after the process has exited within the limit.
            process.waitFor(5, TimeUnit.MINUTES) && process.exitValue() == 0
        }.getOrDefault(false)
    }
}
