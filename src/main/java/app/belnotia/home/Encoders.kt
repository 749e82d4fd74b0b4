/*
 * Supplies ffmpeg argument fragments: a preference-ordered list of H.264 encoder names, an option
 * list per encoder, and a decode hwaccel pair. Both functions match encoder names as exact
 * strings, so an unknown or misspelled name silently gets the libx264 options. Every option set
 * forces IDR frames and disables scene-cut keyframes, but the flag spelling differs by encoder,
 * for example -forced-idr versus -forced_idr.
 */
package app.belnotia.home

/**
 * Encoders de vídeo para ffmpeg: orden de preferencia de los H.264 (del de GPU
 * NVIDIA al software `libx264`), sus opciones y el acelerador de decodificación.
 */
object Encoders {

    /** Orden de preferencia de los encoders H.264; `libx264` es el fallback software. */
    val ORDER = listOf("h264_nvenc", "h264_amf", "h264_qsv", "libx264")

    /** H.265/HEVC por GPU NVIDIA (NVENC). */
    const val HEVC = "hevc_nvenc"

    /** Opciones de ffmpeg para cada encoder: IDR forzadas y sin cortes por
     *  cambio de escena; cualquier encoder desconocido recibe las de `libx264`. */
    fun options(encoder: String): List<String> = when (encoder) {
        "h264_nvenc" -> listOf(
            "-preset", "p4", "-tune", "hq", "-rc", "vbr",
            "-profile:v", "high",
            "-spatial-aq", "1",
            "-forced-idr", "1",
            "-no-scenecut", "1",
        )
        "hevc_nvenc" -> listOf(
            "-preset", "p4", "-tune", "hq", "-rc", "vbr",
            "-profile:v", "main10",
            "-spatial-aq", "1",
            "-forced-idr", "1",
            "-no-scenecut", "1",
        )
        "h264_amf" -> listOf(
            "-quality", "balanced", "-rc", "vbr_peak",
            "-profile:v", "high",
            "-forced_idr", "1",
            "-header_spacing", "1",
            "-pa_scene_change_detection_enable", "0",
        )
        "h264_qsv" -> listOf(
            "-preset", "veryfast", "-profile:v", "high",
            "-forced_idr", "1",
            "-look_ahead", "0",
        )
        else -> listOf(
            "-preset", "veryfast", "-profile:v", "high",
            "-forced-idr", "1", "-x264-params", "scenecut=0:open-gop=0",
        )  // libx264 (fallback software; sin scene-cut ni GOP abierto)
    }

    /** Acelerador de DECODIFICACIÓN (no de encodeo): `cuda` para los encoders
     *  NVENC, `d3d11va` para el resto en Windows y ninguno en otros sistemas. */
    fun hwaccel(encoder: String, windows: Boolean = System.getProperty("os.name").startsWith("Windows")): List<String> = when {
        // This check comes before the OS check, so the NVENC names get cuda even when windows is
        // false.
        encoder == "h264_nvenc" || encoder == "hevc_nvenc" -> listOf("-hwaccel", "cuda")
        // The windows default is read from os.name on every call. Passing it explicitly makes the
        // result fixed: hwaccel("libx264", false) returns an empty list, and hwaccel("h264_amf",
        // true) returns -hwaccel d3d11va.
        windows -> listOf("-hwaccel", "d3d11va")
        else -> listOf()
    }
}
