/*
 * Checks how entries keep stable ids across playlist reloads. IdentityFacts are drawn from a raw
 * entry and its title analysis, and XtreamUrls derive provider keys and account URLs.
 * IdentityReconciler pairs previous and current facts tier by tier. IdentitySnapshotCodec writes
 * facts as tab-separated lines and reads them back. StreamingReconciler assigns ids one entry at a
 * time against such a snapshot, then settles the changed entries in a second pass over the same
 * text.
 */
package app.belnotia.core.identity

import app.belnotia.core.normalize.ContentKind
import app.belnotia.core.normalize.TitleAnalyzer
import app.belnotia.core.normalize.TitleContext
import app.belnotia.core.playlist.RawEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IdentityTest {

    /**
     * Builds facts whose urlKey is the hash of url, with the other fields fixed, so entries differ
     * only in the named arguments.
     */
    private fun facts(
        provider: String?, url: String, title: String, group: String = "g",
        tvg: String? = null, quality: Int = 0, version: Int = 5,
    ) = IdentityFacts(version, ContentKind.MOVIE, provider, Fnv1a64.hex(url), tvg, title, group,
        null, null, 2020, setOf("ES"), setOf("es"), quality)

    /**
     * Hands out the given ids in order. The iterator throws once they run out, so drawing more new
     * ids than expected fails the test.
     */
    private fun ids(vararg ids: String): () -> String { val it = ids.iterator(); return { it.next() } }

    @Test
    fun `facts of an entry`() {
        val url = "http://h:80/movie/u/p/123.mkv"
        val entry = RawEntry(0, 2, url, "Matrix 1999 [FHD]", null,
            mapOf("tvg-id" to " Matrix.ES "), "Películas", emptyMap(), emptyMap(), emptyList())
        val analysis = TitleAnalyzer(2024).analyze(TitleContext(entry.title, entry.groupTitle, url, entry.tvgId))
        val f = IdentityFacts.of(entry, analysis)
        // The key is the kind followed by the numeric id taken from the movie path.
        assertEquals("movie:123", f.providerKey)
        assertEquals(Fnv1a64.hex(url), f.urlKey)
        // The tvg-id is trimmed and lowercased, and the group key also loses its accent.
        assertEquals("matrix.es", f.tvgId)
        assertEquals("peliculas", f.groupKey)
        assertEquals(analysis.matchKey, f.matchKey)
        assertEquals(1999, f.year)
        // The FHD tag gives quality rank 3.
        assertEquals(3, f.qualityRank)
        assertEquals(5, f.analyzerVersion)
        assertEquals("cbf29ce484222325", Fnv1a64.hex(""))
        assertEquals("af63dc4c8601ec8c", Fnv1a64.hex("a"))
    }

    @Test
    fun `xtream keys and account urls`() {
        assertEquals("series:77", XtreamUrls.providerKey("http://h/x/SERIES/u/p/77?x=1"))
        // A non-numeric id, or a path kind such as vod, gives no key. Case in SERIES and a query
        // string do not matter.
        assertNull(XtreamUrls.providerKey("http://h/movie/u/p/12a.mkv"))
        assertNull(XtreamUrls.providerKey("http://h/vod/u/p/12.mkv"))
        val src = "http://h.example:8080/get.php?u=bob&p=pw&type=m3u_plus"
        // Credentials are read from either u and p or username and password, and are moved onto
        // player_api.php on the same host and port.
        assertEquals("http://h.example:8080/player_api.php?username=bob&password=pw", XtreamUrls.accountUrl(src))
        assertEquals(listOf("http://h.example:8080/xmltv.php?username=bob&password=pw"), XtreamUrls.guideCandidates(src))
        assertEquals("http://h:8080/player_api.php?username=bob&password=pw", XtreamUrls.accountUrl("http://h:8080?username=bob&password=pw"))
        // A missing password gives null, and a source with no scheme gives no guide candidates.
        assertNull(XtreamUrls.accountUrl("http://h/get.php?username=bob"))
        assertTrue(XtreamUrls.guideCandidates("h/get.php?username=a&password=b").isEmpty())
    }

    @Test
    fun `reconciler keeps ids through every tier`() {
        val previous = listOf(
            PreviousEntry("id1", facts("movie:1", "u1", "alpha one")),
            PreviousEntry("id2", facts(null, "u2", "beta two")),
            PreviousEntry("id3", facts(null, "u3", "gamma three")),
            PreviousEntry("id4", facts(null, "u4", "delta four", group = "x")),
            PreviousEntry("id5", facts("movie:5", "u5", "epsilon")),
            PreviousEntry("id6", facts(null, "u6", "news", group = "a", tvg = "tv1")),
            PreviousEntry("id7", facts("live:7", "u7", "sports", tvg = "a")),
        )
        val current = listOf(
            facts("movie:1", "u1-new", "alpha one", quality = 3),
            facts(null, "u2", "beta two"),
            facts(null, "u3-new", "gamma three"),
            facts(null, "u4-new", "delta four", group = "y"),
            facts(null, "u9", "brand new"),
            facts(null, "u6-new", "news", group = "b", tvg = "tv1"),
            facts("live:7", "u7-new", "other sports", tvg = "b"),
        )
        val r = IdentityReconciler(ids("n1", "n2")).reconcile(previous, current)
        // id3 keeps its title within the same group after its URL moved. id4 also changed group,
        // so only a title unique on both sides binds it. id6 is found by tvg id plus title across
        // groups. Entry 7 shares live:7 with id7 but not its title or tvg id, and it gets the new
        // id n2.
        assertEquals(listOf("id1", "id2", "id3", "id4", "n1", "id6", "n2"), r.assignedIds)
        assertEquals(
            listOf(MatchTier.PROVIDER_KEY, MatchTier.EXACT_URL, MatchTier.TITLE_IN_GROUP, MatchTier.UNIQUE_TITLE,
                null, MatchTier.EPG_AND_TITLE, null),
            r.tiersUsed,
        )
        assertEquals(listOf("id5", "id7"), r.disappearedIds)
        // Exactly one conflict is counted across the seven entries.
        assertEquals(1, r.conflicts)

        // A title that is not unique on both sides binds nothing; skip keeps an index out of a tier.
        val twice = IdentityReconciler(ids("n1", "n2")).reconcile(
            listOf(PreviousEntry("p", facts(null, "a", "same"))),
            listOf(facts(null, "b", "same"), facts(null, "c", "same")),
        )
        // Both current entries get new ids, and p is left unbound.
        assertEquals(listOf("n1", "n2"), twice.assignedIds)
        val skipped = IdentityReconciler(ids("n1")).reconcile(
            listOf(PreviousEntry("p", facts(null, "a", "same"))), listOf(facts(null, "a", "same")),
        ) { tier, _ -> tier != MatchTier.UNIQUE_TITLE }
        assertEquals(listOf(MatchTier.UNIQUE_TITLE), skipped.tiersUsed)
        assertThrows(IllegalArgumentException::class.java) {
            // Previous facts from analyzer version 4 cannot be reconciled against version 5 facts
            // and raise IllegalArgumentException.
            IdentityReconciler(ids()).reconcile(listOf(PreviousEntry("p", facts(null, "a", "x", version = 4))), listOf(facts(null, "a", "x")))
        }
    }

    @Test
    fun `snapshot lines decode to the facts they encode`() {
        // Tabs, newlines, backslashes, a comma inside a set member and an empty group must all
        // survive the round trip.
        val odd = IdentityFacts(5, ContentKind.SERIES_EPISODE, null, "k", "tv\tid", "a\\b\nc", "",
            2, null, null, setOf("A,B", "C"), emptySet(), 0)
        for (f in listOf(odd, facts("live:1", "u", "title", tvg = "t"))) {
            assertEquals(PreviousEntry("id", f), IdentitySnapshotCodec.decodeLine("id\t" + IdentitySnapshotCodec.encodeFacts(f)))
        }
        val good = "id\t" + IdentitySnapshotCodec.encodeFacts(facts(null, "u", "t"))
        // Each of these makes the line unreadable: an unknown kind, a non-numeric year, a dropped
        // last field or another analyzer version.
        assertNull(IdentitySnapshotCodec.decodeLine(good.replace("\tMOVIE\t", "\tFILM\t")))
        assertNull(IdentitySnapshotCodec.decodeLine(good.replace("\t2020\t", "\tyear\t")))
        assertNull(IdentitySnapshotCodec.decodeLine(good.substringBeforeLast('\t')))
        assertNull(IdentitySnapshotCodec.decodeLine(good.replaceFirst("\t5\t", "\t4\t")))
    }

    @Test
    fun `streaming reconciler carries ids from the snapshot it wrote`() {
        val a = facts("movie:1", "ua", "alpha one")
        val b = facts("movie:2", "ub", "beta two")
        val c = facts(null, "uc", "gamma three")
        val d = facts(null, "ud", "delta four")
        // The first run has no snapshot, so each entry takes the next generated id. Each sidecar
        // line is then the id, a tab and the encoded facts.
        val first = StreamingReconciler(ids("ff00000001", "1a", "x-7", "0c"))
        val sidecar = StringBuilder()
        for (f in listOf(a, b, c, d)) {
            val line = IdentitySnapshotCodec.encodeFacts(f)
            sidecar.append(first.assign(f, line)).append('\t').append(line).append('\n')
        }
        assertFalse(first.needsPrevious)

        val second = StreamingReconciler(ids("n1", "n2", "n3", "n4"))
        second.addPreviousLines(sidecar.toString())
        assertEquals(4, second.previousCount)
        fun assign(f: IdentityFacts) = second.assign(f, IdentitySnapshotCodec.encodeFacts(f))
        assertEquals("ff00000001", assign(a))                    // unchanged: paired by provider key
        assertEquals("x-7", assign(c))                           // unchanged: paired by URL key
        // assign returns provisional ids n1 and n2 for the changed b and d. After resolveLines,
        // finish maps each of them to the snapshot id it should take.
        val bFresh = assign(b.copy(qualityRank = 2))             // changed facts, same provider key
        val dFresh = assign(d.copy(urlKey = Fnv1a64.hex("ud2"))) // moved address, same title and group
        // e matches nothing and keeps n3 as its real id.
        val eFresh = assign(facts(null, "ue", "brand new"))
        // Provisional ids are pending, so the same snapshot text must be passed to resolveLines.
        assertTrue(second.needsPrevious)
        second.resolveLines(sidecar.toString())
        assertEquals(mapOf(bFresh to "1a", dFresh to "0c"), second.finish())
        assertEquals("n3", eFresh)

        // A short line that addPrevious skips takes no entry index in resolve either.
        val padded = "junk\t5\n$sidecar"
        val fourth = StreamingReconciler(ids("m1"))
        fourth.addPreviousLines(padded)
        // The changed c gets a provisional id that finish maps back to x-7. That only happens if
        // the skipped junk line shifted no entry index.
        val cAgain = fourth.assign(c.copy(qualityRank = 2), IdentitySnapshotCodec.encodeFacts(c.copy(qualityRank = 2)))
        fourth.resolveLines(padded)
        assertEquals(mapOf(cAgain to "x-7"), fourth.finish())

        // A snapshot of another analyzer version is discarded whole.
        val third = StreamingReconciler(ids("z"))
        third.addPreviousLines(sidecar.toString().replace("\t5\t", "\t4\t"))
        // a receives the generated id instead of ff00000001, and nothing is left pending.
        assertEquals("z", third.assign(a, IdentitySnapshotCodec.encodeFacts(a)))
        assertFalse(third.needsPrevious)
    }
}
