package app.belnotia.core.sync

import app.belnotia.core.license.LicensePolicy.DAY_MS
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

@Suppress("UNCHECKED_CAST")
class SyncDocTest {
    private fun obj(s: String) = MiniJson.parse(s) as Map<String, Any?>
    private fun at(m: Map<String, Any?>, vararg path: Any): Any? = path.fold(m as Any?) { x, k ->
        if (k is Int) (x as List<*>)[k] else (x as Map<*, *>)[k]
    }

    private val a = "https://iptv.example/a.m3u"

    @Test
    fun canonicalIsNeutralAndLocalizeRestores() {
        val backup = """{"format":"vela-backup","version":1,"createdAt":5,"from":"tv","active":"p1","lang":"es",
            "guides":["https://epg.example/g.xml","http://127.0.0.1/g.xml"],
            "lists":[{"id":"L1","url":"$a"},{"id":"L2","url":"${SyncDoc.DEMO_BASE}x.m3u"}],
            "profiles":[{"id":"p1","lists":["L1","L2"]}],
            "data":{"p1":{"listView":["L2","L1"],"favorites":["42","7","x|y","99","5"],"lastChannel":"42",
              "progress":{"7":{"at":5,"pos":10}},"portable":{"42":"m|matrix|","7":"w|7 v|9","99":"c|demo"}}}}"""
        val c = obj(SyncDoc.canonical(backup) { it == "99" })
        assertEquals(setOf("format", "version", "guides", "lists", "profiles", "data"), c.keys)
        assertEquals(listOf("https://epg.example/g.xml"), c["guides"])
        val id = SyncDoc.listId(a)
        assertEquals(listOf(mapOf("id" to id, "url" to a)), c["lists"])
        assertEquals(listOf(id), at(c, "profiles", 0, "lists"))
        val p = at(c, "data", "p1") as Map<String, Any?>
        assertEquals(listOf("m|matrix|", "v|9", "id|5"), p["favorites"])
        assertEquals(setOf("v|9"), (p["progress"] as Map<*, *>).keys)
        assertEquals(mapOf("m|matrix|" to "m|matrix|", "v|9" to "w|7 v|9", "id|5" to "id|5"), p["portable"])
        // Back on the device: a found key, a plain id, and a weak key that falls back to the id it left as.
        val l = obj(SyncDoc.localize(SyncDoc.canonical(backup) { it == "99" }, { if (it == "w|7 v|9") "700" else null }) { if (it == a) "L1" else null })
        assertEquals(listOf("L1"), at(l, "profiles", 0, "lists"))
        assertEquals(listOf("42", "700", "5"), at(l, "data", "p1", "favorites"))
        assertEquals(setOf("700"), (at(l, "data", "p1", "progress") as Map<*, *>).keys)
        assertEquals(mapOf("42" to "m|matrix|", "700" to "w|7 v|9", "5" to "id|5"), at(l, "data", "p1", "portable"))
    }

    private fun doc(fav: String, volume: Int, guides: String, name: String, at: Long) =
        """{"lists":[{"id":"x","url":"$a","guides":[$guides],"name":"$name"}],
            "data":{"p1":{"favorites":[$fav],"volume":$volume,"progress":{"k":{"at":$at,"pos":$volume}}}}}"""

    @Test
    fun mergeThreeWayAndJoining() {
        val base = doc("\"a\",\"b\"", 1, "\"g1\"", "A", 100)
        val local = doc("\"b\",\"c\"", 2, "\"g1\",\"g2\"", "A", 200)
        val remote = doc("\"a\",\"b\",\"d\"", 3, "\"g1\",\"g3\"", "B", 300)
        val m = obj(SyncDoc.merge(base, local, remote))
        assertEquals(listOf("b", "d", "c"), at(m, "data", "p1", "favorites"))
        assertEquals(2L, at(m, "data", "p1", "volume"))
        // A per-record guides list changed on both sides merges as a set.
        assertEquals(listOf("g1", "g3", "g2"), at(m, "lists", 0, "guides"))
        assertEquals("B", at(m, "lists", 0, "name"))
        assertEquals(3L, at(m, "data", "p1", "progress", "k", "pos"))
        // Without a base the remote value wins plain conflicts.
        assertEquals(3L, at(obj(SyncDoc.merge(null, local, remote)), "data", "p1", "volume"))
    }

    @Test
    fun serverClockDistrustsStampsAheadOfTheServer() {
        val now = 1_800_000_000_000L
        assertTrue(ServerClock.keepsLocal(5.0, 5.0, 0))
        assertFalse(ServerClock.keepsLocal(5.0, 6.0, 0))
        assertFalse(ServerClock.keepsLocal((now - 1).toDouble(), (now + DAY_MS / 2).toDouble(), now))
        assertTrue(ServerClock.keepsLocal((now + DAY_MS / 2).toDouble(), (now + 3 * DAY_MS).toDouble(), now))
        // A fast device clock no longer wins a progress conflict once the merge knows the server's time.
        val base = doc("", 1, "", "A", 100)
        val local = doc("", 2, "", "A", now + DAY_MS / 2)
        val remote = doc("", 3, "", "A", now + 3 * DAY_MS)
        assertEquals(3L, at(obj(SyncDoc.merge(base, local, remote)), "data", "p1", "progress", "k", "pos"))
        assertEquals(2L, at(obj(SyncDoc.merge(base, local, remote, now)), "data", "p1", "progress", "k", "pos"))
    }

    @Test
    fun demoSourcesStayOnTheDevice() {
        val demo = """{"id":"D","url":"${SyncDoc.DEMO_BASE}d.m3u"}"""
        assertTrue(SyncDoc.keepsDemo("""{"lists":[$demo,{"id":"Q","url":"http://localhost:8080/l"}]}"""))
        assertFalse(SyncDoc.keepsDemo("""{"lists":[$demo,{"id":"W","url":"$a"}]}"""))
        val back = obj(SyncDoc.keepDemo(
            """{"lists":[{"id":"W","url":"$a"}],"profiles":[{"id":"p1","lists":["W"]}],"data":{"p1":{"favorites":["a"]}}}""",
            """{"lists":[$demo],"profiles":[{"id":"p1","lists":["D"]}],"data":{"p1":{"favorites":["d","a","z"]}}}""",
        ) { it == "d" })
        assertEquals(listOf("W", "D"), (back["lists"] as List<*>).map { (it as Map<*, *>)["id"] })
        assertEquals(listOf("W", "D"), at(back, "profiles", 0, "lists"))
        assertEquals(listOf("a", "d"), at(back, "data", "p1", "favorites"))
    }
}
