package app.belnotia.core.subtitles

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class SubtitleFileTest {
    @Test
    fun srtToVttKeepsOnlySafeMarkup() {
        val srt = "1\r\n00:00:05,000 --> 00:00:06,500\r\n<font color=red>Hola</font> <i>mundo</i> & 1 < 2<script>\r\n\r\n" +
            "2\r\n00:00:01,5 --> 00:00:02,000 X1:10\r\n42\r\n\r\n" +
            "3\r\n00:00:03,000 --> 00:00:02,000\r\nbackwards\r\n\r\n" +
            "4\r\n01:02:03,000 --> 01:02:04,000\r\n&nbsp;<b>fin</b>&AMP;\r\n"
        val cues = SubtitleFile.read(srt.toByteArray())
        assertEquals(listOf(1_500L, 5_000L, 3_723_000L), cues.map { it.startMs })
        assertEquals("42", cues[0].text) // a body that is only a number stays text
        assertEquals(
            "WEBVTT\n\n00:00:01.500 --> 00:00:02.000\n42\n\n" +
                "00:00:05.000 --> 00:00:06.500\nHola <i>mundo</i> &amp; 1 &lt; 2\n\n" +
                "01:02:03.000 --> 01:02:04.000\n<b>fin</b>&amp;\n\n",
            SubtitleFile.toVtt(cues),
        )
    }

    @Test
    fun vttAndAssAndEncodings() {
        val vtt = "WEBVTT\n\nNOTE x\n\n00:01.000 --> 00:02.000 align:start\nuno\n7\n00:03.000 --> 00:04.000\ndos\n"
        assertEquals(listOf("uno", "dos"), SubtitleFile.read(vtt.toByteArray()).map { it.text })
        val ass = "[Script Info]\nTitle: x\n[Events]\nFormat: Layer, Start, End, Style, Text\n" +
            "Dialogue: 0,0:00:01.00,0:00:02.50,Default,{\\an8\\i1}Hola, qué tal{\\i0}\\Nadiós\n" +
            "Comment: 0,0:00:03.00,0:00:04.00,Default,no\n"
        val c = SubtitleFile.read(ass.toByteArray()).single()
        assertEquals(Triple(1_000L, 2_500L, "<i>Hola, qué tal</i>\nadiós"), Triple(c.startMs, c.endMs, c.text))
        val text = "1\n00:00:01,000 --> 00:00:02,000\nAñoño\n"
        val le = byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + text.toByteArray(Charsets.UTF_16LE)
        assertEquals("Añoño", SubtitleFile.read(le).single().text)
        assertEquals("Añoño", SubtitleFile.read(text.toByteArray(Charsets.UTF_16BE)).single().text)
        assertEquals("Añoño", SubtitleFile.read(text.toByteArray(Charsets.ISO_8859_1)).single().text)
        assertEquals("“Sí”", SubtitleFile.read("1\n00:00:01,000 --> 00:00:02,000\n“Sí”\n".toByteArray(charset("windows-1252"))).single().text)
        assertTrue(SubtitleFile.read("00:61:00,000 --> 00:62:00,000\nbad minutes\n".toByteArray()).isEmpty())
    }
}
