/*
 * Builds the ffmpeg argument list for one encode that writes numbered .ts segments plus a csv
 * index and also streams mpegts to stdout. build adds options in the order ffmpeg needs them:
 * global flags and an optional Vulkan device, hardware decode flags, an optional seek, the input,
 * stream maps, then video, audio and output options. The filter graph comes from filter and the
 * output spec from tee, and both use the same Plan. Nothing is stored between calls, so the same
 * arguments always give the same list.
 */
package app.belnotia.home

/**
 * Construye el argv de la invocación principal de ffmpeg.
 *
 * Codifica la fuente según el Plan y, vía tee, escribe los segmentos .ts más el
 * list.csv (muxer segment con initial_offset) y además emite un mpegts por pipe:1.
 *
 * object stateless: el argv sale sólo de los parámetros explícitos (ffmpeg, input,
 * plan, start, encoder, toneMap, windows).
 */
object FfArgs {
    // archivo de índice de los segmentos (csv)
    const val LIST = "list.csv"

    /**
     * Arma la línea de comandos completa de ffmpeg para el plan dado, empezando
     * en el segmento [start].
     */
    fun build(
        ffmpeg: String,          // ruta al binario de ffmpeg
        input: String,           // fuente de entrada
        plan: Plan,               // parámetros de codificación (video, audios, kbps, tamaño, segmento)
        start: Int,          // primer segmento (0 = desde el inicio, >0 = se busca con -ss)
        encoder: String,               // encoder de video
        toneMap: ToneMap,    // política de tone-map para fuentes HDR
        windows: Boolean = System.getProperty("os.name").startsWith("Windows"),
    ): List<String> {
        // Start time in seconds of the first segment; for example, start 3 with segment 6.0 gives
        // 18.0.
        val at = start * plan.segment                    // arranque en segundos
        val a = arrayListOf(
            ffmpeg, "-hide_banner", "-nostdin", "-loglevel", "warning",
        )

        // libplacebo necesita un dispositivo Vulkan para el filtro.

        val placebo = plan.hdr && !plan.hevc && (toneMap == ToneMap.PLACEBO)
        // These global options must come before -i, and they are added only in the case where
        // filter picks its libplacebo branch, because HEVC returns earlier there.
        if (placebo) a += listOf("-init_hw_device", "vulkan=vk", "-filter_hw_device", "vk")

        // Hardware decoding options for the chosen encoder.
        a += Encoders.hwaccel(encoder, windows)

        // HEVC plans always use hevc_nvenc, whatever encoder was passed, and Encoders.options is
        // called with this resolved codec.
        val codec = if (plan.hevc) "hevc_nvenc" else encoder

        // Start-from-segment-n, input option before -i. Start 0 = from the beginning (no -ss).

        if (start > 0) a += listOf("-ss", Hls.fmt(at - 0.001))

        // input. No -re: encode as fast as possible.
        a += listOf("-i", input)

        // -map: video first, then EACH audio one (the -c:a:N come in the same order).
        a += listOf("-map", "0:${plan.video}")
        for (au in plan.audios) a += listOf("-map", "0:${au.index}")

        // Filter (tone-map / scale / format) and rates. -g = frames * 2.
        a += listOf("-vf", filter(plan, toneMap))
        a += listOf("-c:v", codec) + Encoders.options(codec)
        a += listOf("-b:v", "${plan.kbps}k", "-maxrate", "${plan.maxKbps}k", "-bufsize", "${plan.bufKbps}k")
        // The GOP is twice plan.frames, for example 144 gives -g 288. It is left out when frames
        // is 0 or less.
        if (plan.frames > 0) a += listOf("-g", "${plan.frames * 2}")

        // Keyframe at every segment multiple, so the segment muxer can cut there.
        // The -2 ms margin keeps a keyframe that lands exactly on the boundary.
        a += listOf("-force_key_frames", "expr:gte(t,n_forced*${Hls.fmt(plan.segment)}-0.002)")

        // Color metadata: HEVC keeps HDR10 (PQ/BT.2020); tone-mapped output is tagged BT.709.
        if (plan.hevc) a += listOf("-color_primaries", "bt2020", "-color_trc", "smpte2084", "-colorspace", "bt2020nc")
        else if (plan.hdr && toneMap != ToneMap.NONE) a += listOf("-color_primaries", "bt709", "-color_trc", "bt709", "-colorspace", "bt709")

        // Per audio stream: copy (with -copypriorss 0), or AC3 at the planned bitrate and channels.
        for ((idx, au) in plan.audios.withIndex())
            // idx counts audio outputs only, starting at 0, so each codec choice lands on the
            // stream mapped at the same position.
            a += if (au.copy) listOf("-c:a:$idx", "copy", "-copypriorss:a:$idx", "0") else listOf("-c:a:$idx", "ac3", "-b:a:$idx", "${au.kbps}k", "-ac:a:$idx", "${au.channels}")

        // -sn/-dn: no subtitle or data streams.
        a += listOf("-sn", "-dn", "-max_muxing_queue_size", "4096")
        // The tee spec has to be the last argument, because it is the output that all the earlier
        // options apply to.
        a += listOf("-f", "tee", tee(start, plan.segment))
        return a
    }

    // The argument of the -f tee: segment muxer writing %d.ts + list.csv, and an mpegts on pipe:1 (onfail=abort).
    fun tee(start: Int, segment: Double): String {
        val d = Hls.fmt(segment)
        // segment_start_number and initial_offset both come from start. With start 3 and segment
        // 6.0, the first file is 3.ts and its listed times begin at 18 seconds, matching the -ss
        // seek.
        return "[f=segment:segment_time=$d:segment_format=mpegts:" +
            "segment_start_number=$start:segment_list=${LIST}:segment_list_type=csv:initial_offset=${Hls.fmt(start * segment)}]%d.ts|" +
            "[f=mpegts:onfail=abort]pipe:1"
    }

    /**
     * Video filter graph: HEVC keeps 10-bit; HDR is tone-mapped with libplacebo or zscale;
     * otherwise an optional scale to yuv420p.
     */
    fun filter(plan: Plan, toneMap: ToneMap): String {
        // HEVC keeps HDR: 10-bit p010 without tone-mapping.
        if (plan.hevc)
            return (if (plan.scale) "scale=${plan.width}:${plan.height}:flags=bicubic," else "") + "format=p010le"
        // If the source is HDR but toneMap is NONE, neither HDR branch runs and the code falls
        // through to the plain yuv420p path, with no color tags added in build.
        if (plan.hdr && toneMap == ToneMap.PLACEBO)
            return "libplacebo=w=${plan.width}:h=${plan.height}" +
                ":tonemapping=bt.2390:peak_detect=0:colorspace=bt709:color_primaries=bt709:color_trc=bt709:range=tv:format=yuv420p"
        if (plan.hdr && toneMap == ToneMap.ZSCALE)
            // The chain makes the HDR signal linear in float RGB with a nominal peak of 100,
            // converts primaries to BT.709, applies hable, then encodes BT.709 transfer and matrix
            // at limited range before yuv420p.
            return "zscale=w=${plan.width}:h=${plan.height}:tin=${plan.transfer}" +
                ":min=bt2020nc:pin=bt2020:rin=tv:t=linear:npl=100,format=gbrpf32le,zscale=p=bt709," +
                "tonemap=tonemap=hable:desat=0,zscale=t=bt709:m=bt709:r=tv,format=yuv420p"
        return (if (plan.scale) "scale=${plan.width}:${plan.height}:flags=bicubic," else "") + "format=yuv420p"
    }
}
