/*
 * Tests CrashPrivacy, which cuts a raw crash trace down to the app's own frames and checks a
 * device model string. It expects messages, cause lines and foreign frames to disappear entirely.
 */
package app.belnotia.core.diagnostics

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class CrashPrivacyTest {
    @Test
    fun keepsOnlyTheAppsOwnFrames() {
        val raw = """
            java.lang.IllegalStateException: token=abc123 user@mail.example
                at app.belnotia.core.sync.SyncDoc.merge(SyncDoc.kt:380)
                at android.os.Handler.dispatchMessage(Handler.java:106)
                at com.other.Lib.run(Lib.java:5)
                at app.belnotia.tv.Main.onCreate(r8-map-id-0123abcd:12)
            Caused by: java.io.IOException: /home/secret
        """.trimIndent()
        // Only app.belnotia frames survive, with "at " removed. A non-.kt file name becomes
        // SourceFile but keeps its line number, and the exception text and the Caused by line are
        // gone.
        assertEquals(
            "app.belnotia.core.sync.SyncDoc.merge(SyncDoc.kt:380)\napp.belnotia.tv.Main.onCreate(SourceFile:12)",
            CrashPrivacy.trace("androidtv", raw),
        )
        // Twenty identical frames are cut to 16 lines.
        assertEquals(16, CrashPrivacy.trace("androidtv", "at app.belnotia.A.b(A.kt:1)\n".repeat(20)).lines().size)
        // On webos, only the bundled asset location is kept; the message and the absolute http URL
        // are dropped.
        assertEquals("assets/index-AB12.js:1:2042", CrashPrivacy.trace("webos", "Error: secret\nassets/index-AB12.js:1:2042\nhttp://x/y.js:1:2"))
        assertEquals("SHIELD Android TV", CrashPrivacy.model(" SHIELD Android TV "))
        // A 28-character model and one with angle brackets both fall back to "unknown".
        assertEquals("unknown", CrashPrivacy.model("a".repeat(28)))
        assertEquals("unknown", CrashPrivacy.model("Model <script>"))
    }
}
