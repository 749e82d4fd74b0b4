/*
 * Turns the app's command-line arguments into one immutable Options value. parse walks the
 * arguments left to right, and each recognised flag swaps the current value for a copy with one
 * field changed. A repeated flag therefore overrides the earlier one, except --folder, which
 * appends to the list. An unknown flag is printed to standard error and skipped. A flag whose
 * value is missing stops parsing with an IllegalStateException.
 */
package app.belnotia.home

import java.nio.file.Path
import java.nio.file.Paths

/**
 * Command-line options for the desktop app.
 *
 *   --headless          headless mode
 *   --data DIR          data directory
 *   --port N            server port (default 47474)
 *   --folder PATH       folder to add to the library (repeatable)
 *   --api URL           relay address to announce
 *   --no-mdns           disable LAN discovery
 *   --probe-mdns        mDNS discovery probe
 *   --no-router         skip the router mapping
 *   --probe-router      router mapping probe
 *   --no-update         disable app updates
 *   --update-manifest U update manifest URL
 *   --ffmpeg PATH       ffmpeg binary
 *   --remember-ffmpeg PATH  ffmpeg path to remember
 *   --no-browser        skip opening the browser
 *   --service           service mode
 *   --migrate SRC DST   migrate SRC to DST
 */
class Options(
    val headless: Boolean = false,
    val noBrowser: Boolean = false,
    val noMdns: Boolean = false,
    val probeMdns: Boolean = false,
    val data: Path? = null,
    val port: Int = 47474,
    val folders: List<String> = emptyList(),
    val api: String? = null,
    val noRouter: Boolean = false,
    val probeRouter: Boolean = false,
    val ffmpeg: Path? = null,
    val service: Boolean = false,
    val migrate: Pair<Path, Path>? = null,
    val rememberFfmpeg: Path? = null,
    val noUpdate: Boolean = false,
    val updateManifest: String? = null,
) {
    /**
     * Options is not a data class, so this copy is written by hand and passes its arguments by
     * position; their order must match the constructor's parameter order, and any new field has to
     * be added in both places.
     */
    fun copy(
        headless: Boolean = this.headless,
        noBrowser: Boolean = this.noBrowser,
        noMdns: Boolean = this.noMdns,
        probeMdns: Boolean = this.probeMdns,
        data: Path? = this.data,
        port: Int = this.port,
        folders: List<String> = this.folders,
        api: String? = this.api,
        noRouter: Boolean = this.noRouter,
        probeRouter: Boolean = this.probeRouter,
        ffmpeg: Path? = this.ffmpeg,
        service: Boolean = this.service,
        migrate: Pair<Path, Path>? = this.migrate,
        rememberFfmpeg: Path? = this.rememberFfmpeg,
        noUpdate: Boolean = this.noUpdate,
        updateManifest: String? = this.updateManifest,
    ): Options = Options(
        headless, noBrowser, noMdns, probeMdns, data, port, folders, api, noRouter, probeRouter,
        ffmpeg, service, migrate, rememberFfmpeg, noUpdate, updateManifest,
    )

    companion object {
        fun parse(args: Array<String>): Options {
            // Starts from the constructor defaults, so a field keeps its default (port 47474, no
            // folders) unless a flag sets it.
            var o = Options()
            var i = 0
            // The pre-increment moves the cursor onto the value token, and the loop's own i++ then
            // steps past it; with no token left, args[i - 1] is the flag itself, so a trailing
            // "--port" fails with "--port needs a value".
            fun value() = args.getOrNull(++i) ?: error("${args[i - 1]} needs a value")
            while (i < args.size) {
                // A value is taken as is even if it starts with "--", so "--data --headless" sets
                // data to "--headless" rather than turning on headless mode.
                when (val a = args[i]) {
                    "--headless" -> o = o.copy(headless = true)
                    "--no-browser" -> o = o.copy(noBrowser = true)
                    "--no-mdns" -> o = o.copy(noMdns = true)
                    "--probe-mdns" -> o = o.copy(probeMdns = true)
                    "--data" -> o = o.copy(data = Paths.get(value()))
                    "--port" -> o = o.copy(port = value().toInt())
                    "--folder" -> o = o.copy(folders = o.folders + value())
                    "--api" -> o = o.copy(api = value())
                    "--no-router" -> o = o.copy(noRouter = true)
                    "--probe-router" -> o = o.copy(probeRouter = true)
                    "--ffmpeg" -> o = o.copy(ffmpeg = Paths.get(value()))
                    "--remember-ffmpeg" -> o = o.copy(rememberFfmpeg = Paths.get(value()))
                    "--service" -> o = o.copy(service = true)
                    "--no-update" -> o = o.copy(noUpdate = true)
                    "--update-manifest" -> o = o.copy(updateManifest = value())
                    "--migrate" -> {
                        // The two value() calls run in order: for ["--migrate", "a", "b"] the
                        // first reads "a" at index 1 and the second reads "b" at index 2.
                        val src = Paths.get(value())
                        o = o.copy(migrate = src to Paths.get(value()))
                    }
                    else -> System.err.println("unknown option $a")
                }
                // Trace for ["--port", "8080"]: i is 0, value() makes it 1 and returns "8080",
                // this step makes it 2, and the loop ends; a non-numeric port makes toInt throw
                // NumberFormatException first.
                i++
            }
            return o
        }
    }
}
