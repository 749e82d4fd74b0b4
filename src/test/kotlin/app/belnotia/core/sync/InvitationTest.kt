package app.belnotia.core.sync

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class InvitationTest {
    @Test
    fun readsOnlyWebAddressesThatTravel() {
        val inv = Invitation.read("""{"from":" ${"n".repeat(40)} ","list":{"name":"Deportes","url":" https://ana:pw@iptv.example:8443/l.m3u?x=1 "}}""")!!
        assertEquals("n".repeat(30), inv.from)
        assertEquals("Deportes", inv.name)
        assertEquals("https://ana:pw@iptv.example:8443/l.m3u?x=1", inv.url)
        assertEquals("iptv.example", inv.domain)
        assertEquals(Invitation("", "", "http://x.example/"), Invitation.read("""{"list":{"url":"http://x.example/"}}"""))
        for (bad in listOf(null, "{", "[]", """{"list":{"url":"ftp://x.example/l"}}""", """{"list":{"url":"http://127.0.0.1:1/l"}}""",
            """{"list":{"url":"http://localhost/l"}}""", """{"list":{"url":"http://localhost"}}""", """{"list":{"url":"http://a.example/a b"}}""", """{"url":"http://a.example/"}"""))
            assertNull(Invitation.read(bad), bad)
        assertEquals("123 456 7", Invitation.grouped("1234567"))
    }

    @Test
    fun sealsOpenOnlyForTheirPairAndLabel() {
        val tv = JoinSeal.newPair()
        val pub = JoinSeal.publicKey(tv)
        assertTrue(JoinSeal.check(pub).matches(Regex("\\d{4}")))
        val key = ByteArray(16) { it.toByte() }
        val sealed = JoinSeal.seal(pub, key)
        assertTrue(sealed.startsWith("v1."))
        assertArrayEquals(key, JoinSeal.open(tv, sealed))
        assertNotEquals(sealed, JoinSeal.seal(pub, key))
        assertNull(JoinSeal.open(JoinSeal.newPair(), sealed))
        assertNull(JoinSeal.openInvite(tv, sealed))
        assertNull(JoinSeal.open(tv, JoinSeal.seal(pub, ByteArray(15))))
        assertNull(JoinSeal.open(tv, "v2." + sealed.substringAfter('.')))
        val invite = JoinSeal.sealInvite(pub, "{\"list\":{\"url\":\"https://x.example/ñ\"}}")
        assertEquals("{\"list\":{\"url\":\"https://x.example/ñ\"}}", JoinSeal.openInvite(tv, invite))
        assertNull(JoinSeal.open(tv, invite))
    }
}
