/*
 * Locates an ffmpeg/ffprobe pair on disk and probes what that ffmpeg can do. The search tries the
 * --ffmpeg hint, then folders beside the program, then the PATH, and stops at the first folder
 * that holds both tools. In service mode each candidate must also pass FfTrust, and the PATH is
 * never searched. Once an instance exists, its probes run small test encodes through Ff.run and
 * treat only a non-null result with exit code 0 as success. toneMap is computed on first access
 * and cached.
 */
package app.belnotia.home

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Locale

/**
 * Las dos herramientas de ffmpeg: la que recomprime y la que lee.
 *
 * Solo valen juntas: una carpeta sirve si trae las dos.
 *
 * La búsqueda: `--ffmpeg`, luego la carpeta del programa, luego el PATH.
 *
 * @property ffmpeg ruta del ffmpeg.
 * @property ffprobe ruta del ffprobe, su hermano.
 */
class FfTools(
    val ffmpeg: Path,
    val ffprobe: Path,
) {
    companion object {
        /**
         * Suffix added to both tool names, so on Windows the files looked for are ffmpeg.exe and
         * ffprobe.exe.
         */
        private val exe = if (System.getProperty("os.name").startsWith("Windows")) ".exe" else ""

        /**
         * El ffmpeg para el usuario: la búsqueda de siempre, la del PATH
         * incluido, sin aval.
         *
         * @param hint ruta sugerida por "--ffmpeg".
         * @return el ffmpeg que se usa, o `null` si no aparece.
         */
        fun find(hint: Path?): FfTools? = look(hint)

        /**
         * El ffmpeg para el servicio.
         *
         * Lo mismo que la búsqueda de siempre, pero nunca el PATH, y solo
         * lo que el aval da por seguro.
         *
         * @param hint ruta sugerida por "--ffmpeg".
         * @param trust el aval del ffmpeg.
         * @param refused recibe las carpetas de los ffmpegs rechazados.
         * @return el ffmpeg que se usa, o `null` si el servicio no lo puede usar.
         */
        fun findForService(
            hint: Path?,
            trust: FfTrust = FfTrust(),
            refused: MutableList<Path> = mutableListOf(),
        ): FfTools? = look(hint, trust, refused)

        /**
         * Both public finders share this search. A null trust means user mode: no vetting, and the
         * PATH is allowed.
         */
        private fun look(
            hint: Path?,
            trust: FfTrust? = null,
            refused: MutableList<Path> = mutableListOf(),
        ): FfTools? {
            // Shared by every stage, so a folder checked during the hint stage, including one
            // refused by trust, is not checked again beside the program or on the PATH.
            val tried = mutableSetOf<Path>()
            // una ruta dada como carpeta vale también, y entonces su `bin\`
            hint?.let {
                // The hint may be a tool file, in which case its folder is used, or a folder, in
                // which case its bin subfolder is tried as a fallback.
                val t = lookAt(tried, it) ?: lookAt(tried, it.resolve("bin"))
                if (t != null) {
                    lookOk(trust, refused, t)?.let { ok ->
                        Log.info("ffmpeg: ${ok.ffmpeg} (from --ffmpeg)"); return ok
                    }
                }
                // Reached both when nothing was found and when trust refused what was found; the
                // search then continues.
                Log.warn("ffmpeg: nothing usable in $it (--ffmpeg): looking elsewhere")
            }
            // junto al programa: su carpeta "ffmpeg" o el "bin" de ella
            for (beside in programDirs()) {
                val t = lookAt(tried, beside.resolve("ffmpeg")) ?: lookAt(tried, beside.resolve("ffmpeg").resolve("bin"))
                if (t != null) {
                    lookOk(trust, refused, t)?.let { ok ->
                        Log.info("ffmpeg: ${ok.ffmpeg} (beside the program)"); return ok
                    }
                }
            }
            // Service mode ends here, so the PATH stage below only ever runs for find.
            if (trust != null) {
                Log.warn(
                    "ffmpeg: none the service may run (only the program's " +
                        "own «ffmpeg» folder, never the PATH): videos are " +
                        "sent as they are, without recompression",
                )
                return null
            }
            // An unset PATH becomes an empty string, which splits into one blank entry and is
            // skipped.
            val path = System.getenv("PATH").orEmpty()
            for (dir in path.split(File.pathSeparatorChar)) {
                if (dir.isBlank()) continue
                // Quotes and surrounding spaces are stripped because PATH entries may carry them.
                // An entry that is not a valid path makes Paths.get throw, and runCatching turns
                // that into a skip.
                val d = runCatching { Paths.get(dir.trim().trim('"')) }.getOrNull() ?: continue
                lookAt(tried, d)?.let { Log.info("ffmpeg: ${it.ffmpeg} (from the PATH)"); return it }
            }
            Log.info("ffmpeg: not found (--ffmpeg, beside the program, PATH): videos are sent as they are")
            return null
        }

        // Las carpetas donde puede vivir el programa, sin repetir.
        private fun programDirs(): List<Path> {
            // Order sets priority: the launcher's folder first, then the folder above java.home,
            // then the JAR's folder and its parent.
            val out = mutableListOf<Path>()
            // la carpeta del lanzador, si la anuncia
            System.getProperty("belnotia.launcher")
                ?.let { runCatching { Paths.get(it).toAbsolutePath().parent }.getOrNull() }
                ?.let(out::add)
            // la carpeta que contiene el runtime de Java
            runCatching { Paths.get(System.getProperty("java.home")).toAbsolutePath().parent }.getOrNull()?.let(out::add)
            // la carpeta del JAR y la de encima
            runCatching {
                // For a JAR at /opt/b/lib/x.jar, this adds /opt/b/lib and then /opt/b. The
                // return@let skips the second add when there is no grandparent folder.
                Paths.get(FfTools::class.java.protectionDomain.codeSource.location.toURI()).toAbsolutePath()
            }.getOrNull()?.parent?.let { out.add(it); out.add(it.parent ?: return@let) }
            // distinct keeps the first occurrence, so a folder found by several routes keeps its
            // earliest priority.
            return out.distinct()
        }

        private fun lookOk(
            trust: FfTrust?,
            refused: MutableList<Path>,
            t: FfTools,
        ): FfTools? {
            // Without trust, every pair that was found is accepted.
            if (trust == null) return t
            var why = ""
            // safe reports its reason through the callback, which stores it in why for the warning
            // below.
            if (trust.safe(t) { why = it }) return t
            // The folder is recorded, not the executable, so the caller can report which folders
            // were rejected.
            refused.add(t.ffmpeg.parent)
            Log.warn(
                "ffmpeg: ${t.ffmpeg} is not used by the service: $why " +
                    "(copy it to the program's «ffmpeg» folder: install again)",
            )
            return null
        }

        // Una carpeta (o la de un fichero dado) con ffmpeg y ffprobe;
        // cada carpeta se prueba una sola vez.
        private fun lookAt(
            tried: MutableSet<Path>,
            dir: Path?,
        ): FfTools? {
            // A regular file is replaced by its folder. A null dir, or a file with no parent
            // folder, yields null.
            val d = (if (dir != null && Files.isRegularFile(dir)) dir.parent else dir) ?: return null
            // The key is absolute and normalized, so a/./b and a/b count as the same folder; add
            // returns false on a repeat.
            if (!tried.add(d.toAbsolutePath().normalize())) return null
            val f = d.resolve("ffmpeg$exe")
            val p = d.resolve("ffprobe$exe")
            // Both tools must exist as regular files, otherwise the folder is rejected; the
            // returned paths are absolute.
            return if (Files.isRegularFile(f) && Files.isRegularFile(p)) FfTools(f.toAbsolutePath(), p.toAbsolutePath()) else null
        }
    }

    /**
     * Cómo se corrige el tono de los vídeos HDR.
     *
     * `libplacebo` si una prueba minúscula con él funciona; si no,
     * `zscale` con `tonemap` si aparecen en la lista de filtros; si no,
     * ninguno. Se calcula una sola vez.
     */
    val toneMap: ToneMap by lazy {
        // A 0.2 s black 320x240 test source has one frame pushed through libplacebo on a Vulkan
        // device, with the output discarded. A null result from Ff.run or any nonzero exit counts
        // as failure.
        val placebo =
            Ff.run(
                listOf(
                    ffmpeg.toString(), "-hide_banner", "-nostdin", "-v", "error",
                    "-init_hw_device", "vulkan=vk", "-filter_hw_device", "vk",
                    "-f", "lavfi", "-i", "color=black:s=320x240:r=25:d=0.2",
                    "-frames:v", "1",
                    "-vf", "libplacebo=w=160:h=120:tonemapping=bt.2390:format=yuv420p",
                    "-f", "null", "-",
                ),
                timeoutMs = 20_000,
            ).let { it != null && it.first == 0 }

        // sin libplacebo, se mira la lista de filtros
        val filters = if (placebo) {
            ""
        } else {
            // If listing the filters fails, the text is empty, so the choice below falls to NONE.
            Ff.run(listOf(ffmpeg.toString(), "-hide_banner", "-filters"), timeoutMs = 10_000)?.second ?: ""
        }

        // The regexes require whitespace on both sides, so only the exact filter names match, not
        // longer names that contain them. ZSCALE needs both filters listed.
        val t = when {
            placebo -> ToneMap.PLACEBO
            "\\szscale\\s".toRegex().containsMatchIn(filters) &&
                "\\stonemap\\s".toRegex().containsMatchIn(filters) -> ToneMap.ZSCALE
            else -> ToneMap.NONE
        }
        Log.info("ffmpeg: HDR is tone-mapped with ${t.name.lowercase(Locale.ROOT)}")
        t
    }

    /**
     * Prueba cada codificador de [Encoders.ORDER] con una fuente pintada
     * con `lavfi` y devuelve el primero que funciona, o `null`.
     */
    fun probeEncoder(): String? {
        // The first encoder that succeeds is returned, and the ones after it are not tried.
        for (enc in Encoders.ORDER) {
            val t0 = System.nanoTime()
            val r =
                Ff.run(
                    listOf(
                        ffmpeg.toString(), "-hide_banner", "-nostdin", "-v", "error",
                        "-f", "lavfi", "-i", "color=black:s=320x240:r=25:d=0.2",
                        "-frames:v", "2",
                        "-c:v", enc, "-f", "null", "-",
                    ),
                    timeoutMs = 15_000,
                )
            // Time for this one attempt, whether it succeeded or not; it is logged only on
            // success.
            val ms = (System.nanoTime() - t0) / 1_000_000
            if (r != null && r.first == 0) {
                Log.info("ffmpeg: video encoder $enc works ($ms ms to try)")
                return enc
            }
            Log.info("ffmpeg: video encoder $enc does not work here")
        }
        Log.warn("ffmpeg: no H.264 encoder works: no recompression")
        return null
    }

    /**
     * Prueba si `hevc_nvenc` codifica en 10 bits (`main10`): con él los
     * vídeos HDR conservan su HDR.
     */
    fun probeHevc10(): Boolean {
        // The frames are converted to p010le first, so the encoder receives real 10-bit input
        // under the main10 profile.
        val r =
            Ff.run(
                listOf(
                    ffmpeg.toString(), "-hide_banner", "-nostdin", "-v", "error",
                    "-f", "lavfi", "-i", "color=black:s=320x240:r=25:d=0.2",
                    "-frames:v", "2", "-vf", "format=p010le",
                    "-c:v", "hevc_nvenc", "-profile:v", "main10", "-f", "null", "-",
                ),
                timeoutMs = 15_000,
            )
        // A timeout or failed launch, shown as null, counts as not working, just like a nonzero
        // exit.
        val ok = r != null && r.first == 0
        Log.info("ffmpeg: hevc_nvenc in 10 bits ${if (ok) "works: HDR films keep their HDR away from home" else "does not work here"}")
        return ok
    }
}
