package app.belnotia.core.subtitles

/** A single timed line: visible from [startMs] to [endMs]. */
internal data class SubtitleCue(val startMs: Long, val endMs: Long, val text: String)
