/*
 * Checks the home-server link helpers from end to end. A list link is built from a server id,
 * name, address, token and certificate pin, and each part is read back. Item links are then joined
 * with the list link into an authenticated file URL. The file also pins the pairing commitment and
 * code against fixed inputs, round-trips library JSON and track extras, and builds and reads mDNS
 * packets. Only the pin constant is shared between tests.
 */
package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

class BelnotiaHomeTest {
    /**
     * 31 "AB:" pairs plus a final "AB" give 32 colon-separated pairs, and the helpers are expected
     * to return this pin as 64 lowercase hex characters.
     */
    private val pin = "AB:".repeat(31) + "AB"

    @Test
    fun listAndItemLinksGiveAnAuthenticatedFileUrl() {
        // The name, token and address carry spaces, an accent, "&", "?" and "=" to show they
        // survive the link. The server id is lowercased when read back.
        val list = BelnotiaHome.url("SRV1", "Salón & co", "192.168.1.5:47474", "tok?=", pin)
        assertTrue(BelnotiaHome.isList(list))
        assertEquals("srv1", BelnotiaHome.serverId(list))
        assertEquals("Salón & co", BelnotiaHome.name(list))
        assertEquals("ab".repeat(32), BelnotiaHome.fingerprint(list))
        assertEquals("https://192.168.1.5:47474", BelnotiaHome.base(list))
        // The leading slash of the item path is dropped on read. In the play URL, spaces, "#" and
        // "%" in the path are percent-encoded and the token goes into the "t" query parameter with
        // its own encoding.
        val item = BelnotiaHome.item("srv1", "root0001", "/Pelis/A #1 50%.mkv")
        assertTrue(BelnotiaHome.isItem(item))
        assertEquals("root0001" to "Pelis/A #1 50%.mkv", BelnotiaHome.itemPath(item))
        assertEquals("https://192.168.1.5:47474/belnotia/v1/file/root0001/Pelis/A%20%231%2050%25.mkv?t=tok%3F%3D",
            BelnotiaHome.playUrl(item, list))
        // Without a valid pin the link falls back to http, and a move keeps id, name and token.
        val moved = BelnotiaHome.moved(BelnotiaHome.url("srv1", "PC", "h:1", "t", "nope"), "10.0.0.2:9")
        assertEquals("http://10.0.0.2:9", BelnotiaHome.base(moved))
        assertEquals("t", BelnotiaHome.token(moved))
        // An item with an empty path yields no play URL, even with a valid list link.
        assertNull(BelnotiaHome.playUrl(BelnotiaHome.item("srv1", "r", ""), list))
        // rootId is pinned to a fixed eight-character value. The next line shows that letter case,
        // a trailing separator and the choice of slash or backslash do not change it.
        assertEquals("asyjwdkf", BelnotiaHome.rootId("C:\\Media\\"))
        assertEquals(BelnotiaHome.rootId("c:\\media"), BelnotiaHome.rootId("C:\\MEDIA/"))
    }

    @Test
    fun pairingCommitAndCode() {
        val nonce = "0123456789abcdef0123456789abcdef"
        // The commitment for a 32-character lowercase hex nonce is compared with a fixed
        // 64-character hex value, so any change to how it is derived fails here.
        assertEquals("ed7ebd8a087a80e7d34af5c843b9de9f16ff9b2f161582edd9c39f21785b0d6f", BelnotiaHome.pairCommit(nonce))
        // The four-digit code is computed from the pin, server id, nonce and request id. Changing
        // any of these is expected to change the code.
        assertEquals("0195", BelnotiaHome.pairCodeFor(pin, "SRV1", nonce, "req9"))
        // A missing or invalid pin gives an empty line, so both sides agree.
        assertEquals("3237", BelnotiaHome.pairCodeFor(null, "srv1", nonce, "req9"))
        assertEquals("3237", BelnotiaHome.pairCodeFor("bad", "srv1", nonce, "req9"))
        // newPairNonce takes a Random so the test can seed it. isPairNonce accepts only lowercase
        // hex of full length.
        assertTrue(BelnotiaHome.isPairNonce(BelnotiaHome.newPairNonce(Random(1))))
        assertFalse(BelnotiaHome.isPairNonce(nonce.uppercase()))
        assertFalse(BelnotiaHome.isPairNonce("abc"))
    }

    @Test
    fun libraryJsonIsReadBackWithOnlyThisServersLinks() {
        val own = BelnotiaHome.item("srv1", "r", "a/b.mkv")
        val foreign = BelnotiaHome.item("other", "r", "x.mkv")
        val videos = listOf(
            HomeVideo("k1", "Title", "G", own, 60, listOf(SideTrack(BelnotiaHome.item("srv1", "r", "a/b.en.srt"), "en", true, true, "English"),
                SideTrack(foreign)), foreign, listOf("a"), poster = BelnotiaHome.item("srv1", "r", "a/poster.jpg"), otherTitle = "Other"),
            HomeVideo("k2", "Plain", "", BelnotiaHome.item("srv1", "r", "c.mkv"), null, emptyList(), null, emptyList()),
            HomeVideo("k3", "Stolen", "", foreign, null, emptyList(), null, emptyList()),
        )
        // libraryJson runs twice on the same input to show its output is stable. The substring
        // checks pin how a number, a null and an empty list are written.
        val json = BelnotiaHome.libraryJson("SRV1", "PC", "g7", true, videos)
        assertEquals(json, BelnotiaHome.libraryJson("SRV1", "PC", "g7", true, videos))
        assertTrue(json.contains("\"seconds\":60,"), json)
        assertTrue(json.contains("\"seconds\":null,\"art\":null,\"folders\":[],\"x\":null}"), json)
        // Reading back keeps only entries owned by this server. k3 is dropped because its main
        // link belongs to "other", the foreign subtitle is removed, and the foreign art becomes
        // null. The id is lowercased and the truncated flag survives.
        val lib = BelnotiaHome.parseLibrary(json)!!
        assertEquals("srv1", lib.id)
        assertEquals("g7", lib.generation)
        assertTrue(lib.truncated)
        assertEquals(listOf("k1", "k2"), lib.videos.map { it.key })
        val v = lib.videos[0]
        assertEquals(videos[0].copy(subtitles = videos[0].subtitles.take(1), art = null), v)
        assertEquals(videos[1], lib.videos[1])
        // A document without an id gives null, and so does malformed JSON.
        assertNull(BelnotiaHome.parseLibrary("{\"name\":\"x\"}"))
        assertNull(BelnotiaHome.parseLibrary("{oops"))
    }

    @Test
    fun extrasEncodeDecode() {
        // The round trip covers both track lists, with language, forced and sdh, and the string
        // fields including a null one. Empty extras encode as "{}".
        val x = HomeExtras(listOf(SideTrack("u", "es", forced = false, sdh = true)), listOf(SideTrack("a", null, forced = true)), "p", null, "t")
        assertEquals(x, HomeExtras.decode(x.encode()))
        assertEquals("{}", HomeExtras().encode())
        assertTrue(HomeExtras.decode("{not json").isEmpty)
        // Broken JSON decodes to empty extras. Plain text is trimmed and taken as a single track
        // in the first list.
        assertEquals(HomeExtras(listOf(SideTrack("http://s/a.srt"))), HomeExtras.decode(" http://s/a.srt "))
        // Mistyped entries are dropped or defaulted.
        assertEquals(HomeExtras(listOf(SideTrack("ok"))), HomeExtras.decode("""{"s":[[1],"x",["ok",2,"1"]],"p":3}"""))
    }

    @Test
    fun mdnsQueryIsAnsweredAndReadBack() {
        // Cutting the query to 20 bytes is enough to stop it being recognised.
        val q = BelnotiaHome.mdnsQuery()
        assertTrue(BelnotiaHome.mdnsAsks(q))
        assertFalse(BelnotiaHome.mdnsAsks(q.copyOf(20)))
        // The arguments are instance name, host name, IPv4 address, port, server id, pin hex and
        // secure port. On read, the dot in the instance name becomes a space, the id is
        // lowercased, and secureAddress joins the address with the secure port.
        val answer = BelnotiaHome.mdnsAnswer("Mi PC.casa", "My PC.lan", "192.168.1.20", 47474, "SRV1", "ab".repeat(32), 47475)
        // An answer is a response, never a question.
        assertFalse(BelnotiaHome.mdnsAsks(answer))
        val found = BelnotiaHome.mdnsFound(answer).single()
        assertEquals(BelnotiaHome.Found("192.168.1.20:47474", "Mi PC casa", "srv1", "ab".repeat(32), 47475), found)
        assertEquals("192.168.1.20:47475", found.secureAddress)
        // Cut packets read as nothing instead of throwing.
        for (n in listOf(5, 40, answer.size - 3)) assertTrue(BelnotiaHome.mdnsFound(answer.copyOf(n)).isEmpty())
        // Without a pin there is no secure address.
        assertNull(BelnotiaHome.mdnsFound(BelnotiaHome.mdnsAnswer("x", "h", "10.0.0.1", 1, "id")).single().secureAddress)
    }
}
