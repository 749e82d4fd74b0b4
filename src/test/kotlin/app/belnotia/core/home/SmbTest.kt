package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class SmbTest {
    /**
     * Writes a DNS name as length-prefixed labels followed by a zero byte, with no compression.
     */
    private fun name(out: ByteArrayOutputStream, n: String) {
        for (l in n.split('.')) { out.write(l.length); out.write(l.encodeToByteArray()) }
        out.write(0)
    }

    private fun record(out: ByteArrayOutputStream, owner: String, type: Int, data: ByteArray) {
        name(out, owner)
        // The fixed part after the owner is a two-byte type, class 1, a TTL of 120 seconds, and
        // then a two-byte big-endian data length.
        out.write(byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 120, (data.size shr 8).toByte(), data.size.toByte()))
        out.write(data)
    }

    private fun rdName(n: String) = ByteArrayOutputStream().also { name(it, n) }.toByteArray()

    @Test
    fun discoveryParsers() {
        val hello = """<e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery">
            <e:Body><d:ProbeMatches><d:ProbeMatch><d:Types>wsdp:Device pub:Computer</d:Types>
            <d:XAddrs>http://[fe80::1]:5357/x http://192.168.1.30:5357/x</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>"""
        // The IPv4 XAddr is chosen over the link-local IPv6 one, and the name stays null for a WSD
        // match.
        assertEquals(NetDiscovery.Found("192.168.1.30", null, "wsd"), NetDiscovery.wsdComputer(hello, "192.168.1.99"))
        // With no IPv4 address left in XAddrs, the sender's address from the second argument is
        // used.
        assertEquals("192.168.1.99", NetDiscovery.wsdComputer(hello.replace("http://192.168.1.30:5357/x", ""), "192.168.1.99")!!.address)
        // A device not typed as a computer gives null.
        assertNull(NetDiscovery.wsdComputer(hello.replace("pub:Computer", "print:Printer"), "x"))
        assertTrue(NetDiscovery.wsdProbe("id-1").contains("<wsa:MessageID>urn:uuid:id-1</wsa:MessageID>"))

        val q = NetDiscovery.netbiosStatus(0x1234)
        // The 50 bytes are a 12-byte header, a 34-byte encoded name and 4 more bytes; the reply
        // below copies the first two parts.
        assertEquals(50, q.size)
        // A node status reply: the query's name, then type/class/ttl/length and the name table.
        val reply = ByteArrayOutputStream().apply {
            write(q, 0, 12); write(q, 12, 34); write(ByteArray(10))
            // Two table entries follow. Each is 15 padded characters, a suffix byte and two flag
            // bytes. The entry flagged 0x80 is passed over, and the other is returned without its
            // padding.
            write(2)
            write("WORKGROUP      ".encodeToByteArray()); write(0); write(0x80); write(0)
            write("NAS-SALON      ".encodeToByteArray()); write(0); write(0); write(0)
        }.toByteArray()
        assertEquals("NAS-SALON", NetDiscovery.netbiosName(reply))
        // Cutting the reply to 56 bytes ends it before the name count, which gives null rather
        // than a partial read.
        assertNull(NetDiscovery.netbiosName(reply.copyOf(56)))

        val answer = ByteArrayOutputStream().apply {
            // The response header has no questions and three answers.
            write(byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 3, 0, 0, 0, 0))
            record(this, "_smb._tcp.local", 12, rdName("Salon._smb._tcp.local"))
            // The SRV data is priority 0, weight 0, port 0x01bd (445), then the target host name.
            record(this, "Salon._smb._tcp.local", 33, byteArrayOf(0, 0, 0, 0, 1, 0xbd.toByte()) + rdName("salon.local"))
            // The A record owner differs in case from the SRV target, so the match must ignore
            // case.
            record(this, "SALON.local", 1, byteArrayOf(192.toByte(), 168.toByte(), 1, 40))
        }.toByteArray()
        // The PTR, SRV and A records chain into one share, named by the instance label and located
        // by the A address.
        assertEquals(listOf(NetDiscovery.Found("192.168.1.40", "Salon", "mdns")), NetDiscovery.mdnsShares(answer))
        // A truncated packet yields an empty list, not an exception.
        assertTrue(NetDiscovery.mdnsShares(answer.copyOf(60)).isEmpty())
        // The 17 bytes are _smb, _tcp and local as length-prefixed labels plus the closing zero.
        assertEquals(12 + 17 + 4, NetDiscovery.mdnsQuery().size)
    }

    @Test
    fun smbLinks() {
        val item = SmbSource.item("NAS Salón", "vídeos", "\\Pelis\\A #1 50% ?.mkv")
        // Every part is percent-encoded as UTF-8, including space, #, % and ?, and the backslashes
        // of the path become slashes.
        assertEquals("smb://NAS%20Sal%C3%B3n/v%C3%ADdeos/Pelis/A%20%231%2050%25%20%3F.mkv", item)
        assertTrue(SmbSource.isItem(item))
        assertFalse(SmbSource.isSmb(item))
        assertEquals("NAS Salón", SmbSource.pc(item))
        // itemPath decodes the path and restores the backslashes. A link that stops at the share
        // has no item path.
        assertEquals("Pelis\\A #1 50% ?.mkv", SmbSource.itemPath(item))
        assertNull(SmbSource.itemPath("smb://pc/share/"))
        val list = "smb://pc/share?n=Mi%20NAS"
        assertTrue(HomeSource.isHomeVideos(list))
        assertEquals("Mi NAS", HomeSource.listName(list))
        // A list names itself in the n parameter, and an empty n gives null.
        assertNull(SmbSource.name("smb://pc/share?n="))
        val dlna = HomeSource.url("uuid:a b", "Sala", "http://h/d.xml")
        assertEquals("uuid:a b", HomeSource.udn(dlna))
        assertEquals("Sala", HomeSource.listName(dlna))
        // moved replaces the location of a DLNA link built from a UDN, a name and a description
        // URL.
        assertEquals("http://x/", HomeSource.location(HomeSource.moved(dlna, "http://x/")))
    }

    private fun dir(vararg names: String) = names.map {
        // Names ending in / become folders of size 0, and all other names become files of size 1.
        if (it.endsWith("/")) FolderCrawl.Entry(it.dropLast(1), true, 0) else FolderCrawl.Entry(it, false, 1)
    }

    @Test
    fun folderCrawlPairsSideFilesAndTitles() {
        // Keys are backslash-joined paths relative to the share root, and the root itself has an
        // empty key. A folder missing from the map lists as null.
        val tree = mapOf(
            "" to dir("Series/", "Movies/", "\$RECYCLE.BIN/", "Extras/", "notes.txt"),
            "Series" to dir("Show/"),
            "Series\\Show" to dir("Season 1/", "poster.jpg"),
            "Series\\Show\\Season 1" to dir("02 - Second.mkv", "01 - Pilot.mkv", "01 - Pilot.en.srt", "Subs/", "Pilot.sample.mkv"),
            "Series\\Show\\Season 1\\Subs" to dir("02 - Second/"),
            "Series\\Show\\Season 1\\Subs\\02 - Second" to dir("2_Spanish.srt"),
            "Movies" to dir("Inception (2010)/", "Heat.1995.1080p.mkv", "Heat.1995.1080p.es.forced.srt", "Heat.1995.1080p poster.jpg", "Up.mkv"),
            "Movies\\Inception (2010)" to dir("inception.2010.720p.x264.mkv", "fanart.jpg", "English.srt", "Inception.Spanish.ac3"),
        )
        val crawl = FolderCrawl("PC", "root1")
        while (true) {
            val r = crawl.next() ?: break
            crawl.take(r, tree[r.path])
        }
        // A null listing counts as a failure, as the failing crawl below shows. Zero failures
        // therefore means $RECYCLE.BIN and Extras, which the map lacks, were never requested.
        assertEquals(0, crawl.failed)
        val rows = crawl.videos().associateBy { SmbSource.itemPath(it.url) }
        // Only five rows remain. The sample file and the subtitle, audio, image and text files are
        // not videos.
        assertEquals(setOf("Series\\Show\\Season 1\\01 - Pilot.mkv", "Series\\Show\\Season 1\\02 - Second.mkv",
            "Movies\\Heat.1995.1080p.mkv", "Movies\\Up.mkv", "Movies\\Inception (2010)\\inception.2010.720p.x264.mkv"), rows.keys)

        val pilot = rows["Series\\Show\\Season 1\\01 - Pilot.mkv"]!!
        // The episode title joins the show folder name, the season number from its folder, and the
        // episode number and name from the file.
        assertEquals("Show S01E01 - Pilot", pilot.title)
        // The group is the first folder under the root.
        assertEquals("Series", pilot.group)
        // The show folder's poster is passed down to the episodes two levels below it.
        assertEquals(SmbSource.item("PC", "root1", "Series\\Show\\poster.jpg"), pilot.poster)
        assertEquals(listOf(SideTrack(SmbSource.item("PC", "root1", "Series\\Show\\Season 1\\01 - Pilot.en.srt"), "en")), pilot.subtitles)
        val second = rows["Series\\Show\\Season 1\\02 - Second.mkv"]!!
        assertEquals("Show S01E02 - Second", second.title)
        // The subtitle in Subs\02 - Second is tied to that episode, and its language is read from
        // Spanish in the file name.
        assertEquals(listOf("es"), second.subtitles.map { it.language })

        val heat = rows["Movies\\Heat.1995.1080p.mkv"]!!
        // Dots become spaces, the year moves into brackets and 1080p is dropped.
        assertEquals("Heat (1995)", heat.title)
        assertEquals("Movies", heat.group)
        // An image sharing the video's base name, here followed by a space, becomes its poster.
        assertEquals(SmbSource.item("PC", "root1", "Movies\\Heat.1995.1080p poster.jpg"), heat.poster)
        // The .es.forced suffix sets both the language and the forced flag.
        assertEquals(listOf(SideTrack(SmbSource.item("PC", "root1", "Movies\\Heat.1995.1080p.es.forced.srt"), "es", forced = true)), heat.subtitles)
        assertNull(heat.otherTitle)
        assertTrue(rows["Movies\\Up.mkv"]!!.subtitles.isEmpty())

        // A movie folder's only video takes the folder's name and its generic side files.
        val inception = rows["Movies\\Inception (2010)\\inception.2010.720p.x264.mkv"]!!
        assertEquals("Inception (2010)", inception.title)
        assertEquals("Movies", inception.group)
        assertEquals(SmbSource.item("PC", "root1", "Movies\\Inception (2010)\\fanart.jpg"), inception.fanart)
        assertEquals(listOf("en"), inception.subtitles.map { it.language })
        // The .ac3 file becomes an audio track, not a subtitle, and takes its language from
        // Spanish in its name.
        assertEquals(listOf("es"), inception.audios.map { it.language })

        // An unreadable folder is counted and the cap truncates.
        val capped = FolderCrawl("PC", "r", maxVideos = 1)
        val r = capped.next()!!
        // With maxVideos set to 1, the second video passes the cap. The crawl is marked truncated,
        // and next hands out no more folders, so c is never listed.
        capped.take(r, dir("a.mkv", "b.mkv", "c/"))
        assertTrue(capped.truncated)
        assertNull(capped.next())
        val failing = FolderCrawl("PC", "r")
        failing.take(failing.next()!!, null)
        assertEquals(1, failing.failed)
    }

    @Test
    fun fileTitleRules() {
        // Only the title is set, and the other fields are empty or null.
        fun v(title: String) = DidlVideo("i", null, title, "object.item.videoItem", "", null, null, null, null, null, null, null, null, null)
        // Dots become spaces and S01E02 is kept. The words after it become the episode name, and
        // the quality and source tags are dropped.
        assertEquals("Show Name S01E02 - Pilot", FileTitle.of(v("Show.Name.S01E02.Pilot.1080p.WEB-DL.mkv"), emptyList(), 0))
        // The 3x05 form is read as S03E05. The show name comes from the first folder, and
        // Temporada is read as a season word.
        assertEquals("Show S03E05", FileTitle.of(v("3x05.mkv"), listOf("Show", "Temporada 3"), 0))
        // The file name has no episode mark. The season comes from the folder, and the episode is
        // the index argument plus one: 3 gives E04.
        assertEquals("Show S02E04 - Last", FileTitle.of(v("Last.mkv"), listOf("Show", "Season 2"), 3))
        // A leading 2001 is not taken as an episode number, and [1080p] is dropped.
        assertEquals("2001 A Space Odyssey (1968)", FileTitle.of(v("2001 A Space Odyssey (1968) [1080p].mkv"), emptyList(), 0))
        assertEquals("Movie (2020)", FileTitle.of(v("title_t00.mkv"), listOf("Movie (2020)"), 0, alone = true))
        // otherOf returns the cleaned file name only when the video is alone in its folder.
        assertEquals("title t00", FileTitle.otherOf(v("title_t00.mkv"), listOf("Movie (2020)"), true))
        assertNull(FileTitle.otherOf(v("title_t00.mkv"), listOf("Movie (2020)"), false))
        assertEquals(2, FileTitle.seasonOf("Temporada 2"))
        assertEquals(2, FileTitle.seasonOf("S02"))
        assertEquals(0, FileTitle.seasonOf("Specials"))
        // A word that only begins with Season is not a season folder.
        assertNull(FileTitle.seasonOf("Seasonal"))
        assertTrue(FileTitle.isOwnFolder("Movie (2020)", "Movie.2020.1080p.mkv"))
        assertFalse(FileTitle.isOwnFolder("Movies", "Movie.mkv"))
        assertTrue(FileTitle.hasEpisodeMark("x s1e02"))
        // 1920x1080 must not be read as season x episode.
        assertFalse(FileTitle.hasEpisodeMark("1920x1080 x264"))
    }
}
