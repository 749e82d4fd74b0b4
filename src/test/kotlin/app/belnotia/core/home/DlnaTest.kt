/*
 * Tests the DLNA client pieces: SSDP search and reply parsing, reading device descriptions into a
 * server record, reading DIDL-Lite Browse results, and the HomeCrawl walk of a content directory.
 * The crawl test drives the loop itself. next() gives a request, the test answers from a map keyed
 * by "objectId/start", and take() feeds the reply back until next() returns null. The helper
 * functions build SOAP Browse envelopes with the DIDL XML-escaped inside Result.
 */
package app.belnotia.core.home

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DlnaTest {
    @Test
    fun discoveryRepliesAndDescription() {
        // mSearch takes the MX wait in seconds and targets MediaServer devices with CRLF line
        // ends.
        assertTrue(Upnp.mSearch(3).contains("MX: 3\r\nST: ${Upnp.MEDIA_SERVER}\r\n"))
        // This NOTIFY uses bare "\n" line ends, which reply is expected to accept. The byebye NTS
        // shows up as true in the last SsdpReply field.
        val notify = "NOTIFY * HTTP/1.1\nLOCATION: http://192.168.1.9:8200/rootDesc.xml\nNT: ${Upnp.MEDIA_SERVER}\n" +
            "NTS: ssdp:byebye\nUSN: uuid:abc::${Upnp.MEDIA_SERVER}\nSERVER: MiniDLNA\n"
        assertEquals(SsdpReply("uuid:abc", "http://192.168.1.9:8200/rootDesc.xml", "MiniDLNA", true), Upnp.reply(notify))
        // A notice for another device type is refused. An alive notice whose location is not http
        // is also refused. A byebye without LOCATION still parses, with an empty location, and an
        // M-SEARCH is not a reply.
        assertNull(Upnp.reply(notify.replace(Upnp.MEDIA_SERVER, "urn:x:device:Printer:1")))
        assertNull(Upnp.reply(notify.replace("http://", "ftp://").replace("byebye", "alive")))
        assertEquals(SsdpReply("uuid:abc", "", "MiniDLNA", true), Upnp.reply(notify.replace(Regex("LOCATION: .*\n"), "")))
        assertNull(Upnp.reply("M-SEARCH * HTTP/1.1\r\n"))
        // There are two icons, and the 120-wide one is picked. "/ctl/ContentDir" resolves against
        // the host root, while "i120.png" resolves against the description's "/desc/" folder.
        val desc = """<root xmlns="urn:schemas-upnp-org:device-1-0"><device><UDN>uuid:abc</UDN><friendlyName>NAS</friendlyName>
            <manufacturer>Justin Maggard</manufacturer><modelName>MiniDLNA</modelName>
            <iconList><icon><mimetype>image/png</mimetype><width>48</width><url>/i48.png</url></icon>
            <icon><mimetype>image/png</mimetype><width>120</width><url>i120.png</url></icon></iconList>
            <serviceList><service><serviceType>${Upnp.CONTENT_DIRECTORY}</serviceType><controlURL>/ctl/ContentDir</controlURL></service></serviceList>
            </device></root>"""
        val s = Upnp.server(desc, "http://192.168.1.9:8200/desc/rootDesc.xml")!!
        assertEquals("uuid:abc", s.udn)
        assertEquals("NAS", s.name)
        assertEquals("http://192.168.1.9:8200/ctl/ContentDir", s.control)
        assertEquals("http://192.168.1.9:8200/desc/i120.png", s.icon)
        assertEquals("192.168.1.9", s.host)
        // A description holding only a UDN gives no server.
        assertNull(Upnp.server("<root><device><UDN>x</UDN></device></root>", "http://h/"))
        // A bare host:port gets the two common description paths. For a full URL, only the count
        // of seven candidates is pinned.
        assertEquals(listOf("http://10.0.0.2:8200/rootDesc.xml", "http://10.0.0.2:8200/description.xml"), Upnp.usualDescriptions("10.0.0.2:8200"))
        assertEquals(7, Upnp.usualDescriptions("http://nas/whatever").size)
        assertEquals("http://h:1/dlna://x", HomeSource.location(HomeSource.url(s.copy(location = "http://h:1/dlna://x"))))
    }

    /**
     * "&" is replaced first so the entities added after it are not escaped again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * returned and total are left out when null, so pages without counts are also exercised.
     */
    private fun page(didl: String, returned: Int? = null, total: Int? = null) =
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:BrowseResponse xmlns:u=\"${Upnp.CONTENT_DIRECTORY}\">" +
            "<Result>${esc("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">$didl</DIDL-Lite>")}</Result>" +
            (returned?.let { "<NumberReturned>$it</NumberReturned>" } ?: "") + (total?.let { "<TotalMatches>$it</TotalMatches>" } ?: "") +
            "</u:BrowseResponse></s:Body></s:Envelope>"

    private fun folder(id: String, title: String) = "<container id=\"$id\"><dc:title>$title</dc:title><upnp:class>object.container</upnp:class></container>"

    /**
     * Each video has two res entries: a "?tr=1" one of 9 seconds and the matroska original of
     * 1:02:03.500. The tests expect the second: url without "?tr=1" and 3723 seconds (3600 + 120 +
     * 3, with the fraction dropped).
     */
    private fun video(id: String, title: String, url: String, extra: String = "", ref: String? = null) =
        "<item id=\"$id\"${ref?.let { " refID=\"$it\"" } ?: ""}><dc:title>$title</dc:title><upnp:class>object.item.videoItem</upnp:class>$extra" +
            "<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_CI=1\" duration=\"0:00:09\">$url?tr=1</res>" +
            "<res protocolInfo=\"http-get:*:video/x-matroska:*\" duration=\"1:02:03.500\" size=\"9\">$url</res></item>"

    @Test
    fun didlReadsFoldersAndVideosOnly() {
        val p = Didl.read("<DIDL-Lite>${folder("1", "Pelis")}${video("v", "Film", "http://n/v.mkv",
            "<upnp:albumArtURI>http://n/a.jpg</upnp:albumArtURI><sec:CaptionInfoEx>http://n/v.srt</sec:CaptionInfoEx>" +
                "<upnp:seriesTitle>Show</upnp:seriesTitle><upnp:episodeSeason>2</upnp:episodeSeason><upnp:episodeNumber>5</upnp:episodeNumber>")}" +
            "<item id=\"m\"><upnp:class>object.item.audioItem</upnp:class><res protocolInfo=\"http-get:*:audio/mp3:*\">http://n/m.mp3</res></item></DIDL-Lite>")
        // The folder has no childCount, so it reads as -1. The audio item is skipped entirely.
        assertEquals(listOf(DidlFolder("1", "Pelis", "object.container", -1)), p.folders)
        val v = p.videos.single()
        assertEquals("http://n/v.mkv", v.url)
        assertEquals(3723, v.seconds)
        assertEquals("http://n/v.srt", v.subtitle)
        assertEquals("http://n/a.jpg", v.art)
        assertEquals(Triple("Show", 2, 5), Triple(v.seriesTitle, v.season, v.episode))
        // With series, season and episode metadata, the title becomes "Show S02E05 - Film", and
        // season and episode are padded to two digits.
        assertEquals("Show S02E05 - Film", FileTitle.of(v, emptyList(), 0))
        // A two-part "12:00" duration is not accepted.
        assertNull(Didl.seconds("12:00"))
        assertTrue(Didl.read("not xml").videos.isEmpty())
    }

    @Test
    fun crawlWalksPagesViewsAndKeepsEachFileOnce() {
        // f reports 2 returned of 2 total, so it gets one page. s1 reports 1 of 2, so a second
        // page at start 1 is asked for.
        val pages = mapOf(
            "0/0" to page(folder("f", "Folders") + folder("m", "Music") + folder("a", "All Videos")),
            "f/0" to page(folder("s", "Show") + folder("mv", "Movies"), 2, 2),
            "a/0" to page(video("a1", "copy", "http://n/e1.mkv"), 1, 1),
            "s/0" to page(folder("s1", "Season 1")),
            "s1/0" to page(video("e2", "Piloto", "http://n/e2.mkv"), 1, 2),
            "s1/1" to page(video("e1", "02 - Second", "http://n/e1.mkv"), 1, 2),
            "mv/0" to page(video("mv1", "Inception.2010.1080p.BluRay.x264", "http://n/i.mkv")),
        )
        val crawl = HomeCrawl()
        val asked = ArrayList<String>()
        while (true) {
            val r = crawl.next() ?: break
            asked.add("${r.objectId}/${r.start}")
            crawl.take(r, pages["${r.objectId}/${r.start}"])
        }
        // Music is never descended; a folder's next page comes before other queued folders.
        assertEquals(listOf("0/0", "f/0", "a/0", "s/0", "mv/0", "s1/0", "s1/1"), asked)
        val rows = crawl.videos().associateBy { it.url }
        // e1 is listed under "All Videos" and again as "02 - Second" in Season 1, yet only three
        // distinct urls remain.
        assertEquals(3, rows.size)
        // The same file seen under "All Videos" is kept under its folder view.
        assertEquals("Show S01E02 - Second", rows["http://n/e1.mkv"]!!.title)
        assertEquals(listOf("Show", "Season 1"), rows["http://n/e1.mkv"]!!.folders)
        assertEquals("", rows["http://n/e1.mkv"]!!.group)
        assertEquals("Show S01E01 - Piloto", rows["http://n/e2.mkv"]!!.title)
        assertEquals("Inception (2010)", rows["http://n/i.mkv"]!!.title)
        assertEquals("Movies", rows["http://n/i.mkv"]!!.group)
        assertEquals(0, crawl.failed)
        // A missing or faulty reply is counted, and the video cap truncates.
        val capped = HomeCrawl(maxVideos = 1)
        val r = capped.next()!!
        capped.take(r, page(video("x", "A", "http://n/a.mkv") + video("y", "B", "http://n/b.mkv") + folder("z", "Z")))
        assertTrue(capped.truncated)
        assertNull(capped.next())
        assertEquals(1, capped.count)
        val broken = HomeCrawl()
        // A SOAP Fault counts as one failure and does not mark the crawl truncated.
        broken.take(broken.next()!!, "<s:Envelope><s:Body><s:Fault/></s:Body></s:Envelope>")
        assertEquals(1, broken.failed)
        assertFalse(broken.truncated)
    }
}
