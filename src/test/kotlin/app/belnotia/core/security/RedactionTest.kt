package app.belnotia.core.security

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class RedactionTest {

    @Test
    fun `hides user info, Xtream path credentials and secret query values`() {
        assertEquals(
            "http://host.example:8080/movie/***/***/123.mkv",
            Redaction.redactUrl("http://bob:hunter2@host.example:8080/movie/bob/hunter2/123.mkv#frag"),
        )
        assertEquals("http://h/***/***/42.ts", Redaction.redactUrl("http://h/bob/hunter2/42.ts"))
        val q = Redaction.redactUrl("https://h/get.php?username=bob&password=hunter2&type=m3u&token=abc")
        assertEquals("https://h/get.php?username=***&password=***&type=m3u&token=***", q)
        // An ordinary path is left readable.
        assertEquals("https://cdn.example/hls/news/index.m3u8", Redaction.redactUrl("https://cdn.example/hls/news/index.m3u8"))
    }

    @Test
    fun `never throws on odd input`() {
        for (s in listOf("", "://", "@", "?", "a@b?c", "http://", "http://u:p@", "/movie/a")) {
            val r = Redaction.redactUrl(s)
            assertFalse("u:p" in r)
        }
    }
}
