package app.belnotia.core.catalog

import app.belnotia.core.normalize.CopyLanguage
import app.belnotia.core.normalize.VideoQuality
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogRulesTest {

    private fun movie(id: String, title: String, year: Int?, q: VideoQuality? = null, lang: String? = null) =
        Movie(id, title, year, "g", null, q, "http://h/$id", lang)

    private fun ep(id: String, s: Int, e: Int) = Episode(id, s, e, "http://h/$id", null, 0)

    /**
     * Season 1 holds e11 and e12 and season 2 holds e21, three episodes in all.
     */
    private val show = Series("s1", "Dark", 2017, "Series", null,
        listOf(Season(1, listOf(ep("e11", 1, 1), ep("e12", 1, 2))), Season(2, listOf(ep("e21", 2, 1)))))

    @Test
    fun `list addresses compare by what tells lists apart`() {
        // The expected key trims the address, lowercases the scheme and host, drops the host's
        // trailing dot, the default port 80 and the fragment, and keeps the user info and query as
        // written.
        assertEquals("http://u:P@h.example/get.php?a=1", ListAddress.key(" HTTP://u:P@H.Example.:80/get.php?a=1#x "))
        assertEquals("https://[::1]:8443/x", ListAddress.key("https://[::1]:8443/x"))
        // A default port is ignored (443 here), but the test expects identical ftp addresses not
        // to match and a path differing only in case to be another list.
        assertTrue(ListAddress.same("https://h:443/l", "https://H/l"))
        assertFalse(ListAddress.same("ftp://h/l", "ftp://h/l"))
        assertFalse(ListAddress.same("http://h/l?a", "http://h/L?a"))
        // twin returns the entry whose address matches, by the same rule, once the explicit :80 is
        // ignored.
        assertEquals("b", ListAddress.twin("http://h/2", listOf("a" to "http://h/1", "b" to "http://h:80/2")) { it.second }?.first)
    }

    @Test
    fun `category layout and group names`() {
        val cat = Catalog(listOf(Group("A", listOf<Channel>()), Group("C", listOf()), Group("B", listOf())), emptyList(), emptyList())
        // The order for LIVE repeats "B", and "C" is hidden.
        val layout = CategoryLayout(mapOf(CategoryLayout.LIVE to listOf("B", "A", "B")), mapOf(CategoryLayout.LIVE to setOf("C")))
        // The duplicate in the order is dropped and the hidden group leaves the arranged catalog.
        assertEquals(listOf("B", "A"), layout.arrange(cat).channelGroups.map { it.name })
        // names lists the ordered names first and adds the remaining ones, hidden or not, at the
        // end.
        assertEquals(listOf("B", "A", "C"), layout.names(listOf("A", "C", "B"), CategoryLayout.LIVE))
        // With only an empty order, arrange is expected to return the very same catalog instance.
        assertSame(cat, CategoryLayout(mapOf("live" to emptyList())).arrange(cat))

        // The tag is stripped when three of the four names carry it, and the untagged "Otros"
        // stays as it is.
        assertEquals(listOf("Drama", "Cine", "Kids", "Otros"), GroupNames.display(listOf("ES| Drama", "ES| Cine", "ES| Kids", "Otros")))
        // Too few tagged names, or stripping that would merge names: unchanged.
        val few = listOf("ES| Drama", "Cine")
        assertEquals(few, GroupNames.display(few))
        val merge = listOf("ES| Cine", "UK| Cine", "ES| Kids", "ES| Cine 2")
        // Stripping "UK| Cine" would collide with the stripped "ES| Cine", so only that name keeps
        // its tag.
        assertEquals(listOf("Cine", "UK| Cine", "Kids", "Cine 2"), GroupNames.display(merge))
        assertEquals(listOf("ES| Cine", "Cine"), GroupNames.display(listOf("ES| Cine", "Cine")))
        // With the second list as keys, the fourth name repeats the first name under another key,
        // so it keeps its tag to stay distinct.
        assertEquals(listOf("A", "B", "C", "XX| A"), GroupNames.display(listOf("XX| A", "XX| B", "XX| C", "XX| A"), listOf("1", "1", "1", "2")))
        // A tag made of several country codes joined by bars is split off as a whole.
        assertEquals("UK|FR" to "Drama", GroupNames.splitTag("UK|FR Drama"))
    }

    @Test
    fun `namesakes are told apart by quality, list, group, then option`() {
        fun e(url: String, q: VideoQuality?, list: String?, group: String?) = ChannelChoices.Entry("News", url, q, list, group)
        // Input indexes 0 to 5. Entry 3 repeats entry 0's url once the url is trimmed, and the
        // expected rows show no index 3.
        val rows = ChannelChoices.rows(listOf(
            e("1", VideoQuality.HD, "L1", "UK| News"), e("2", VideoQuality.HD, "L1", "UK| World"),
            e("3", VideoQuality.SD, "L1", null), e(" 1 ", VideoQuality.HD, "L1", null),
            e("4", VideoQuality.HD, "L1", "UK| News"),
            ChannelChoices.Entry("Sport", "5", null, null, null),
        ))
        // Rows 0 and 1 share a quality and differ by their stripped group, and row 2 differs by
        // quality alone. Row 4 matches row 0 on both, so it becomes option 2. The lone "Sport" row
        // carries nothing extra.
        assertEquals(listOf(
            ChannelChoices.Row(0, VideoQuality.HD, group = "News"),
            ChannelChoices.Row(1, VideoQuality.HD, group = "World"),
            ChannelChoices.Row(2, VideoQuality.SD),
            ChannelChoices.Row(4, VideoQuality.HD, group = "News", option = 2),
            ChannelChoices.Row(5),
        ), rows)
        assertTrue(rows.last().isBare)
        // limit caps the number of rows, here three namesakes down to 2.
        assertEquals(2, ChannelChoices.rows(listOf(e("a", null, null, null), e("b", null, null, null), e("c", null, null, null)), limit = 2).size)
    }

    @Test
    fun `movie copies group into works and the right copy plays`() {
        val a = movie("a", "Matrix", 1999, VideoQuality.HD, CopyLanguage.CASTILIAN)
        val b = movie("b", "The Matrix", 1999, VideoQuality.UHD, "en")
        val c = movie("c", "Matrix!", 1999, VideoQuality.SD, CopyLanguage.LATAM)
        val d = movie("d", "Matrix", null)
        val e = movie("e", "Matrix Reloaded", 2003)
        // Only b gets a metadata id (42). The overrides split c off, join b to a, and join e to x,
        // which is not in the list.
        val works = MovieWorks.group(listOf(a, b, c, d, e), { if (it.id == "b") 42L else null },
            MovieWorks.Overrides(split = setOf("c"), joins = mapOf("b" to "a", "e" to "x")))
        // b's join puts it in a's work.
        assertEquals(listOf(a, b), works.versionsOf("b"))
        // Split c and year-less d are keyed by their own ids. e keeps its title-and-year key,
        // since its join target x does not exist.
        assertEquals("id|c", works.keyOf("c"))
        assertEquals("id|d", works.keyOf("d"))
        assertEquals("t|matrix reloaded|2003", works.keyOf("e"))
        assertTrue(works.versionsOf("zz").isEmpty())

        val copies = listOf(a, b, c)
        // The chosen copy c comes first, then the preferred Castilian copy, then the rest.
        assertEquals(listOf(c, a, b), MovieWorks.ordered(copies, "c", CopyLanguage.CASTILIAN))
        // With no preference the copy language order decides before quality.
        assertEquals(listOf(a, c, b), MovieWorks.ordered(copies, null))
        // With nothing chosen, the preferred language wins over b. With ANY, b is kept. A chosen
        // id wins over both.
        assertEquals(c, MovieWorks.pick(copies, null, b, CopyLanguage.LATAM))
        assertEquals(b, MovieWorks.pick(copies, null, b, CopyLanguage.ANY))
        assertEquals(a, MovieWorks.pick(copies, "a", b, CopyLanguage.LATAM))
        // The fallbacks leave out b and are expected as a then c under a Castilian preference.
        assertEquals(listOf(a, c), MovieWorks.fallbacks(copies, b, CopyLanguage.CASTILIAN))
        // "Matrix 2" is expected to yield the movies outside the work keyed by a, and "Up" with no
        // work yields none.
        assertEquals(listOf(c, d, e), MovieWorks.joinCandidates("Matrix 2", works, works.keyOf("a"), { it.title }))
        assertTrue(MovieWorks.joinCandidates("Up", works, null, { it.title }).isEmpty())
    }

    @Test
    fun `sagas group films and keep rows varied`() {
        // A subtitle after a colon and a roman numeral are dropped, but "2049" stays. "Harry
        // Potter y la piedra filosofal" is cut to "Harry Potter" while "Bonnie and Clyde" stays
        // whole.
        assertEquals("Dune", Sagas.stem("Dune: Part Two"))
        assertEquals("Saw", Sagas.stem("Saw II"))
        assertEquals("Blade Runner 2049", Sagas.stem("Blade Runner 2049"))
        assertEquals("Harry Potter", Sagas.stem("Harry Potter y la piedra filosofal"))
        assertEquals("Bonnie and Clyde", Sagas.stem("Bonnie and Clyde"))
        assertEquals("Alien", Sagas.shownName("Alien Collection"))
        assertEquals("Trilogy", Sagas.shownName("Trilogy"))

        val saw = listOf("Saw", "Saw II", "Saw 3", "Up", "Saw IV")
        // With at most two films of a saga in any window of three, "Up" moves ahead of "Saw 3".
        assertEquals(listOf("Saw", "Saw II", "Up", "Saw 3", "Saw IV"), Sagas.diversify(saw, { it }, perSaga = 2, window = 3))
        // With window 1, the second row puts "c" first so its first item differs from the first
        // row's.
        assertEquals(listOf(listOf("a", "b"), listOf("c", "a")),
            Sagas.spreadAcross(listOf(listOf("a", "b"), listOf("a", "c")), { it }, window = 1))

        val big = Sagas.Saga(1, "Marvel Collection")
        val iron = Sagas.Saga(2, "Iron Man Collection")
        val films = listOf(
            Sagas.Film("i2", "Iron Man 2", 2010, listOf(big, iron)),
            Sagas.Film("i1", "Iron Man", 2008, listOf(big, iron)),
            Sagas.Film("i1", "Iron Man (dup)", 2008, listOf(big, iron)),
            Sagas.Film("t", "Thor", 2011, listOf(big)),
            Sagas.Film("a", "Avengers", null, listOf(big)),
            Sagas.Film("x", "Solo", 2018, listOf(Sagas.Saga(3, "Star Wars"))),
        )
        val g = Sagas.group(films)
        // The Iron Man films go under the narrower saga, and the others stay under Marvel with
        // "Collection" dropped from the name. A saga with only Solo is expected to form no group.
        assertEquals(listOf("Iron Man", "Marvel"), g.keys.toList())
        // Sorted by year, and the second film with id i1 is dropped.
        assertEquals(listOf("Iron Man", "Iron Man 2"), g.getValue("Iron Man").map { it.title })
        // The year-less Avengers is expected after Thor.
        assertEquals(listOf("Thor", "Avengers"), g.getValue("Marvel").map { it.title })
    }

    @Test
    fun `new episodes and the next one`() {
        val seen = NewEpisodes.key(ep("x", 1, 2))
        assertEquals(NewEpisodes.key(ep("x", 2, 1)), NewEpisodes.latest(show))
        // Only episodes past S1E2 are new, so e21.
        assertEquals(listOf("e21"), NewEpisodes.newSince(show, seen).map { it.id })
        assertNull(NewEpisodes.latest(show.copy(seasons = emptyList())))
        // s1 is followed directly and s2 through watched item w1. "gone" is not among the shows
        // and s3 was never followed, so neither is expected.
        assertEquals(setOf("s1", "s2"), NewEpisodes.followed(listOf(show, show.copy(id = "s2"), show.copy(id = "s3")),
            setOf("s1", "gone"), listOf("w1", "w2", "w3")) { mapOf("w1" to "s2", "w2" to "gone")[it] })
        // The next episode after the last of season 1 is the first of season 2.
        assertEquals("e21", show.nextAfter("e12")?.id)
        assertEquals(3, show.episodeCount)
    }

    @Test
    fun `title life cycle`() {
        val lists = listOf(TitleLife.ListState("l1", loaded = true))
        val life = mapOf("live" to TitleLife.Mark(TitleLife.State.LIVE, 5), "old" to TitleLife.Mark(TitleLife.State.LIVE, 1),
            "orphan" to TitleLife.Mark(TitleLife.State.ORPHAN, 5), "ret" to TitleLife.Mark(TitleLife.State.RETIRED, 60))
        // At today 100, only "live" is present, "old" is renamed to "new", and "pend" is pending.
        val out = TitleLife.classify(setOf("live", "old", "gone", "orphan", "ret", "pend"), life, setOf("live"),
            mapOf("old" to "new"), lists, today = 100, pending = setOf("pend"))
        assertEquals(TitleLife.Mark(TitleLife.State.LIVE, 5), out.life["live"])
        // A rename moves the old mark, date included, to the new id.
        assertEquals(TitleLife.Mark(TitleLife.State.LIVE, 1), out.life["new"])
        assertNull(out.life["old"])
        // An id with no mark and no presence becomes ORPHAN dated today and is reported as lost.
        assertEquals(TitleLife.Mark(TitleLife.State.ORPHAN, 100), out.life["gone"])
        assertEquals(TitleLife.State.WAITING, out.life["pend"]?.state)
        assertEquals(setOf("gone"), out.lost)
        // Ids already orphaned or retired are expected in dropLocal.
        assertEquals(setOf("orphan", "ret"), out.dropLocal)
        // An incomplete load orphans nothing.
        val cut = TitleLife.classify(setOf("gone"), emptyMap(), emptySet(), emptyMap(), lists.map { it.copy(cut = true) }, 100)
        assertEquals(TitleLife.State.WAITING, cut.life["gone"]?.state)
        // A list marked doubtful by doubtful(100, 49) makes the set of lists incomplete.
        assertFalse(TitleLife.complete(listOf(TitleLife.ListState("a", true, doubtful = TitleLife.doubtful(100, 49)))))

        assertEquals(TitleLife.State.RETIRED, TitleLife.retired(life, setOf("live"), 7)["live"]?.state)
        // Only the id in the third set but not the second is marked FOREIGN with the given day.
        assertEquals(mapOf("n" to TitleLife.Mark(TitleLife.State.FOREIGN, 7)), TitleLife.foreign(emptyMap(), setOf("a"), setOf("a", "n"), 7))
        // "s1#3" has no key, and x's episode key names the show that s1 maps to. Both are pending,
        // while y is not.
        assertEquals(setOf("s1#3", "x"), TitleLife.pending(mapOf("s1#3" to null, "x" to "e|s|dark|2017|1|1", "y" to "m|y|"),
            mapOf("s1" to "v|7 s|dark|2017")))
        // Values follow the renames a to b and b to c, so b gets a's value and c gets b's.
        assertEquals(mapOf("b" to 1, "c" to 2), TitleLife.follow(mapOf("a" to 1, "b" to 2, "d" to 3), mapOf("a" to "b", "b" to "c"), setOf("d"))
            .let { mapOf("b" to it["b"], "c" to it["c"]) })
        // Keeps the two ids with the highest values, b (9) first. a is expected over c, though
        // both have 5.
        assertEquals(listOf("b", "a"), TitleLife.keepRecent(mapOf("a" to 5L, "b" to 9L, "c" to 5L), 2))
        // Malformed lines appended to an encoded map are skipped on decode.
        assertEquals(life, TitleLife.decode(TitleLife.encode(life) + "\nbad\tz\t1\nx\tl\tday"))
        assertEquals("l1:0:0:1#3", TitleLife.fingerprint(lists, 3))
    }

    @Test
    fun `portable ids find titles again after the catalog changed`() {
        val m = movie("m1", "The Matrix", 1999)
        val ch = Channel("c1", 1, "BBC One", "TV", null, " BBC One ", null, "http://h/c", null, null)
        // A movie gives its metadata id key and a word key of title and year. A channel gives a
        // name key and a key from its trimmed tvgId.
        assertEquals("w|42 m|the_matrix|1999", PortableIds.movie(m, 42))
        assertEquals("c|bbc_one g|bbc_one", PortableIds.channel(ch))
        // An episode gives a key through the show's metadata id and one through the show's title
        // and year, each with season and episode.
        assertEquals("e|v|7|2|1 e|s|dark|2017|2|1", PortableIds.episode(show, 7, ep("e21", 2, 1)))
        val old = Catalog(listOf(Group("TV", listOf(ch))), listOf(Group("g", listOf(m))), listOf(Group("Series", listOf(show))))
        // Keys are collected for the requested ids present in the old catalog, e12 included.
        val known = PortableIds.keysOf(old, setOf("c1", "m1", "e12", "s1"), { 42L }, { 7L })
        assertEquals("e|v|7|1|2 e|s|dark|2017|1|2", known["e12"])

        // The ids changed on reload; the titles are found again by their keys.
        val now = Catalog(listOf(Group("TV", listOf(ch.copy(id = "c9")))), listOf(Group("g", listOf(m.copy(id = "m9")))),
            listOf(Group("Series", listOf(show.copy(id = "s9", seasons = listOf(Season(1, listOf(ep("x12", 1, 2)))))))))
        val wanted = known.values.flatMap { it.split(' ') }.toSet()
        val found = PortableIds.found(now, wanted, { null }, { null })
        // Each old id maps to the new holder of its keys. "lost" matches nothing and becomes an
        // orphan.
        val r = PortableIds.reattach(listOf("c1", "m1", "e12", "s1", "lost"), known + ("lost" to "m|lost|2000"), emptyMap(), found)
        assertEquals(mapOf("c1" to "c9", "m1" to "m9", "e12" to "x12", "s1" to "s9"), r.moved)
        assertEquals(setOf("lost"), r.orphans)
        assertEquals(setOf("c9", "m9", "s9", "x12"), PortableIds.holders(now, wanted, { null }, { null }).keys)
        // Differing meta ids veto a word-key match; year-less movie keys never bind.
        val other = PortableIds.found(now, setOf("m|the_matrix|1999"), { 99L }, { null })
        assertTrue(PortableIds.reattach(listOf("m1"), mapOf("m1" to "w|42 m|the_matrix|1999"), emptyMap(), other).moved.isEmpty())
        // Only the metadata key counts as strong. The year-less word key does not.
        assertEquals(listOf("w|1"), PortableIds.strong("w|1 m|x| "))
        // The series id and its "#" form are expected while the series is present. "zz#1" names no
        // title and is dropped.
        assertEquals(setOf("s9", "s9#e5"), PortableIds.idsIn(now, setOf("s9", "s9#e5", "zz#1")))
        // Expected to return only "a" for these three sets.
        assertEquals(setOf("a"), PortableIds.retire(setOf("a", "b"), setOf("b"), setOf("a", "b", "c")))
        val unloaded = Catalog(emptyList(), emptyList(), listOf(Group("S", listOf(show.copy(seasons = emptyList(), sources = listOf("p"))))))
        // A show with sources but no seasons is keyed by its title and year.
        assertEquals(mapOf("s1" to "s|dark|2017"), PortableIds.unloadedShows(unloaded) { null })
    }

    @Test
    fun `progress is shared across copies of one title`() {
        data class P(val at: Long, val pos: Long, val dur: Long)
        // Positions and durations are in milliseconds. c's duration is 30 minutes against 100 for
        // the others.
        val progress = mapOf("a" to P(10, 600_000, 6_000_000), "b" to P(20, 1_200_000, 6_000_000), "c" to P(30, 5, 1_800_000))
        val keys = mapOf("a" to listOf("m|x|1999"), "b" to listOf("w|1", "m|x|1999"), "c" to listOf("m|x|1999"))
        val shared = ProgressTitles.share(progress, keys, { it.at }, { it.dur })
        assertEquals(progress["b"], shared["a"])   // "c" is newer but 30 minutes against 100 is another work
        // b shares a's key and its duration.
        assertEquals(listOf("b"), ProgressTitles.sameTitle(progress, "a", { keys.getValue(it) }, { it.dur }, 6_000_000))
        // With 900_000 as the limit on position, only a is expected as superseded. z, which has no
        // progress, is not.
        assertEquals(listOf("a"), ProgressTitles.superseded(progress, listOf("a", "b", "z"), 900_000) { it.pos })
        // Differing metadata ids rule out a match even though the year-less word keys agree.
        assertFalse(ProgressTitles.same(listOf("w|1", "m|x|"), null, listOf("w|2", "m|x|"), null))
        val rail = ProgressTitles.OnePerTitle()
        assertTrue(rail.admit("a", listOf("m|x|1999"), null))
        assertFalse(rail.admit("b", listOf("m|x|1999"), 6_000_000))
        // An id already admitted is refused even under a new key.
        assertFalse(rail.admit("a", listOf("other"), null))
        // A title with no keys is always admitted.
        assertTrue(rail.admit("d", emptyList(), null))
    }
}
