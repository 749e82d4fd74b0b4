/*
 * Starts the downloaded Windows installer so that it outlives this program, which the installer
 * stops and replaces. How depends on the install mode: the service hands it to a one-shot SYSTEM
 * task, outside its own process tree; a per-user install starts it directly; a machine-wide user
 * install asks UAC for it. The installer is Windows-only, so elsewhere nothing starts and the
 * caller reports the failure.
 */
package app.belnotia.home

import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Lanza el instalador de una actualización. */
object Launch {
    /** The scheduled task the service leaves behind; forget() removes it. */
    private const val TASK = "BelnotiaEnCasa-Update"

    private val windows = System.getProperty("os.name").startsWith("Windows")

    /**
     * Starts [exe] with [args], detached; true if it started. Does not wait for the installer.
     */
    fun installer(mode: InstallMode, exe: Path, args: List<String>): Boolean = runCatching {
        if (!windows) {
            Log.warn("update: the installer only runs on Windows")
            return false
        }
        when (mode) {
            InstallMode.USER_LOCAL -> {
                ProcessBuilder(listOf(exe.toString()) + args)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()
                true
            }
            // Register and start the task; the installer runs under the Task Scheduler, so
            // stopping the service does not end it.
            InstallMode.SERVICE -> powershell(exe, args,
                "\$a = New-ScheduledTaskAction -Execute \$env:BELNOTIA_EXE -Argument \$env:BELNOTIA_ARGS; " +
                    "Register-ScheduledTask -TaskName '$TASK' -Action \$a -User 'SYSTEM' -RunLevel Highest -Force | Out-Null; " +
                    "Start-ScheduledTask -TaskName '$TASK'")
            // UAC asks the user; without -Wait, PowerShell returns once the installer started.
            InstallMode.USER_ADMIN -> powershell(exe, args,
                "Start-Process -FilePath \$env:BELNOTIA_EXE -ArgumentList \$env:BELNOTIA_ARGS -Verb RunAs")
            InstallMode.NONE -> false
        }
    }.onFailure { Log.warn("update: the installer did not start: ${it.message}") }.getOrDefault(false)

    /** Removes what a previous launch left (the service's task). Never throws. */
    fun forget(mode: InstallMode) {
        if (!windows || mode != InstallMode.SERVICE) return
        runCatching {
            val p = ProcessBuilder("schtasks.exe", "/Delete", "/TN", TASK, "/F")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly()
        }
    }

    /**
     * Runs [script] with the installer's path and arguments in the environment, so nothing needs
     * quoting inside the script; true if it exits with 0 within five minutes (the UAC prompt).
     */
    private fun powershell(exe: Path, args: List<String>, script: String): Boolean {
        val p = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
            "-Command", "\$ErrorActionPreference = 'Stop'; try { $script; exit 0 } catch { exit 1 }")
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .apply {
                environment()["BELNOTIA_EXE"] = exe.toString()
                // One command line for the installer: arguments with spaces go in quotes.
                environment()["BELNOTIA_ARGS"] = args.joinToString(" ") { if (' ' in it) "\"$it\"" else it }
            }
            .start()
        if (!p.waitFor(5, TimeUnit.MINUTES)) { p.destroyForcibly(); return false }
        return p.exitValue() == 0
    }
}
