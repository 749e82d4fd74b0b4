/*
 * Tests several guide pieces: the XMLTV parser, its time and entity helpers, channel mapping,
 * keyword alerts, reminder rules, and today's sports events. The parser takes text through feed in
 * arbitrary chunks and hands each channel and programme to callbacks. finish must come last and
 * returns the issue report. The fixture mixes one valid channel and programme with DTD, comment,
 * entity and CDATA markup and deliberately broken elements.
 */
package app.belnotia.core.epg

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EpgTest {

    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE tv SYSTEM "xmltv.dtd" [ <!ENTITY x "y"> ]>
<tv>
 <!-- a comment with <tags> -->
 <channel id=" la1.es "><display-name lang="es">La 1 HD</display-name><display-name>TVE</display-name><icon src="http://l/a.png?a=1&amp;b=2"/></channel>
 <channel><display-name>No id</display-name></channel>
 <programme start="20240101200000 +0100" stop="20240101213000 +0100" channel="la1.es" catchup-id="c1">
  <title lang="es">Cine &amp; Series</title><sub-title>Parte &#x31;</sub-title>
  <desc><![CDATA[Una <b>peli</b>]]></desc><category>Drama</category>
  <episode-num system="xmltv_ns">1.4.0/1</episode-num><new/><icon src="http://i"/>
 </programme>
 <programme start="20240101220000" stop="20240101210000" channel="la1.es"><title>Bad</title></programme>
 <programme start="20240101220000" channel=" "><title>No channel</title></programme>
 <programme start="2024010123" channel="skip.es"><title>Skipped <b>deep</b></title></programme>
 <programme start="20240101230000 +0100" stop="junk" channel="la1.es"><live/></programme>
</tv>"""

    /**
     * Cuts the text into fixed-size chunks and feeds them in order, so the parser must keep
     * partial tags across chunk boundaries. The filter lambda rejects every "skip.es" programme.
     */
    private class Run(chunk: Int, limits: EpgLimits = EpgLimits(), text: String) {
        val channels = ArrayList<EpgChannel>()
        val programmes = ArrayList<EpgProgramme>()
        val report: EpgReport
        init {
            val p = XmltvParser(0, limits, { channels += it }, { programmes += it }) { ch, _, _ -> ch != "skip.es" }
            text.chunked(chunk).forEach(p::feed)
            report = p.finish()
        }
    }

    @Test
    fun `parses an xmltv guide in any chunks`() {
        val r = Run(4096, text = xml)
        // The id " la1.es " is trimmed, each display name keeps its lang, and "&amp;" inside the
        // icon attribute is decoded.
        assertEquals(listOf(EpgChannel("la1.es", listOf(LocalizedText("La 1 HD", "es"), LocalizedText("TVE", null)), "http://l/a.png?a=1&b=2")), r.channels)
        val day = 1_704_067_200_000L // 2024-01-01T00:00Z
        // The +0100 offset turns 20:00 local into 19:00 UTC, and the 21:30 stop into day plus 20.5
        // h. The hex reference becomes "1", CDATA keeps its tags as text, and episode-num is keyed
        // by system.
        assertEquals(EpgProgramme("la1.es", day + 19 * 3_600_000L, day + 20 * 3_600_000L + 1_800_000L,
            listOf(LocalizedText("Cine & Series", "es")), listOf(LocalizedText("Parte 1", null)),
            listOf(LocalizedText("Una <b>peli</b>", null)), listOf(LocalizedText("Drama", null)),
            mapOf("xmltv_ns" to "1.4.0/1"), "http://i", isNew = true, isLive = false, catchupId = "c1"), r.programmes[0])
        // The `<live/>` programme has no title and a "junk" stop, yet it is kept with a null
        // stopMs. Its problems are only reported.
        val last = r.programmes[1]
        assertTrue(last.isLive)
        assertNull(last.stopMs)
        // Of six programmes only two are emitted: the stop-before-start, channel-less and filtered
        // ones are dropped.
        assertEquals(2, r.report.programmeCount)
        assertEquals(1, r.report.channelCount)
        for (k in listOf(EpgIssueKind.CHANNEL_WITHOUT_ID, EpgIssueKind.STOP_BEFORE_START, EpgIssueKind.PROGRAMME_WITHOUT_CHANNEL,
                EpgIssueKind.PROGRAMME_WITHOUT_TITLE, EpgIssueKind.INVALID_TIME)) assertEquals(1, r.report.count(k), k.name)
        // Chunks of 1 to 7 characters must give exactly the same channels, programmes and report.
        for (n in 1..7) {
            val c = Run(n, text = xml)
            assertEquals(r.channels, c.channels)
            assertEquals(r.programmes, c.programmes)
            assertEquals(r.report, c.report)
        }
        // With maxProgrammes = 1 only one programme is emitted, and the cap is reported once.
        val capped = Run(64, EpgLimits(maxProgrammes = 1), xml)
        assertEquals(1, capped.programmes.size)
        assertEquals(1, capped.report.count(EpgIssueKind.PROGRAMME_LIMIT))
        // An unclosed title still yields the programme, with one MALFORMED_MARKUP issue.
        val broken = Run(64, text = "<tv><programme channel=\"a\" start=\"20240101\"><title>x</programme></tv>")
        assertEquals(1, broken.programmes.size)
        assertEquals(1, broken.report.count(EpgIssueKind.MALFORMED_MARKUP))
    }

    @Test
    fun `xmltv times, entities and episode numbers`() {
        val day = 1_704_067_200_000L
        // The offset may also be written with a colon.
        assertEquals(day + 19 * 3_600_000L, XmltvTime.parseEpochMillis("20240101200000 +01:00"))
        // A date alone is midnight local, so a +60 minute default offset gives day minus one hour.
        assertEquals(day - 3_600_000L, XmltvTime.parseEpochMillis("20240101", defaultOffsetMinutes = 60))
        assertEquals(day, XmltvTime.parseEpochMillis("202401010000Z"))
        // A 29 February in a non-leap year and an offset of +1500 are both rejected.
        assertNull(XmltvTime.parseEpochMillis("20230229"))
        assertNull(XmltvTime.parseEpochMillis("20240101000000 +1500"))
        // A bare "&" is kept as is.
        assertEquals("&&", XmltvParser.decodeEntities("&&amp;"))
        // Decoding runs once: "&amp;lt;" becomes "&lt;", "&#0;" stays literal, and U+1F600 becomes
        // a surrogate pair.
        assertEquals("&lt; &#0; \uD83D\uDE00", XmltvParser.decodeEntities("&amp;lt; &#0; &#x1F600;"))
        // The numbers count from zero, so 2 and 5 become 3 and 6; the "/10" total is not returned.
        assertEquals(3 to 6, XmltvParser.parseXmltvNs("2.5/10.0/1"))
        // An empty season gives null.
        assertEquals(null to 1, XmltvParser.parseXmltvNs(".0."))
    }

    @Test
    fun `maps playlist channels to the guide without guessing`() {
        val guide = listOf(EpgChannel("la1.es", emptyList(), null), EpgChannel("la2.es", emptyList(), null),
            EpgChannel("cuatro.es", listOf(LocalizedText("Cuatro", null)), null),
            EpgChannel("t5.es", listOf(LocalizedText("Telecinco", null)), null))
        // "a" matches exactly and "b" after folding case and spaces. "f" takes the manual entry
        // over its own id, and "c" matches by its tvg name minus the "ES:" prefix and "HD". "d"
        // and "e" have only a display name and stay unmapped.
        val mine = listOf(MappableChannel("a", "la1.es", null, "La 1"), MappableChannel("b", " LA2.ES ", null, "La 2"),
            MappableChannel("c", null, "ES: Cuatro HD", "x"), MappableChannel("d", null, null, "Telecinco"),
            MappableChannel("e", null, null, "Telecinco HD"), MappableChannel("f", "la1.es", null, "F"))
        assertEquals(listOf(
            EpgMapping("a", "la1.es", EpgMatchMethod.TVG_ID), EpgMapping("b", "la2.es", EpgMatchMethod.TVG_ID_FOLDED),
            EpgMapping("f", "m.es", EpgMatchMethod.MANUAL), EpgMapping("c", "cuatro.es", EpgMatchMethod.NAME),
        ), EpgMapper().map(mine, guide, mapOf("f" to "m.es")))
    }

    @Test
    fun `keyword alerts and reminders`() {
        // Each helper programme lasts 100 ms.
        fun p(t: String, at: Long, ch: String = "c1") = KeywordAlerts.Programme(ch, t, at, at + 100)
        val progs = sequenceOf(p("Real Madrid - Barcelona", 1500), p("Real Madrid - Barcelona", 1500, "c2"), p("Madrid noticias", 1200),
            p("Madridista", 1300), p("Madrid", 1000), p("Madrid", 1501))
        // Only starts after 1000 and up to 1500 count. The duplicate on c2 collapses into one
        // alert, and "Madridista" is not a word match. Alerts come out in start order.
        val alerts = KeywordAlerts.pick(progs, listOf("Real Madrid", "madrid"), 1000, 500)
        assertEquals(listOf("Madrid noticias" to "madrid", "Real Madrid - Barcelona" to "Real Madrid"), alerts.map { it.programme.title to it.word })
        // Passing the first alert's key as already handled leaves only the second.
        assertEquals(listOf(alerts[1]), KeywordAlerts.pick(progs, listOf("Real Madrid", "madrid"), 1000, 500, setOf(alerts[0].key)))
        assertFalse(KeywordAlerts.matches("Madridista", "madrid"))

        val h = 3_600_000L
        val slots = listOf(ReminderRules.Slot("Film", 10 * h + h / 2, 12 * h + h / 2), ReminderRules.Slot("Other", 10 * h, 11 * h),
            ReminderRules.Slot("Film", 14 * h, 16 * h + h / 2))
        val reminders = listOf(ReminderRules.Pending("c1", "Film", 10 * h, 12 * h, "p1"),
            ReminderRules.Pending("c1", "Film", 14 * h, 16 * h, "p1"), ReminderRules.Pending("c1", "Film", 0, h, "p1"),
            ReminderRules.Pending("c1", "Film", 11 * h, 13 * h, "p1"), ReminderRules.Pending("c2", "Film", 11 * h, 13 * h, null))
        // Only the first two reminders move, identified by list index. The c2 reminder finds no
        // slots because the lookup returns null.
        assertEquals(listOf(ReminderRules.Moved(0, 10 * h + h / 2, 12 * h + h / 2), ReminderRules.Moved(1, 14 * h, 16 * h + h / 2)),
            ReminderRules.follow(reminders, { if (it == "c1") slots else null }, h / 2))
        // Items with no owner or with owner "p" are kept.
        assertEquals(listOf("a", "c"), ReminderRules.mine(listOf("a" to null, "b" to "q", "c" to "p"), "p") { it.second }.map { it.first })

        val items = listOf(100_000L to 200_000L, 1_000_000L to 1_100_000L, -10L to 0L)
        // The item ending at 0 is neither told nor carried. Away, the first item is told now and
        // the later one is carried.
        val away = ReminderRules.plan(items, { it.first }, { it.second }, 0, exact = false, wake = ReminderRules.Wake.AWAY)
        assertEquals(listOf(items[0]), away.tell)
        assertEquals(listOf(items[1]), away.carry)
        assertEquals(940_000L * 4 / 7, away.atMs)
        assertEquals(40_000L, ReminderRules.plan(items, { it.first }, { it.second }, 0, true, ReminderRules.Wake.IN_FRONT).atMs)
        assertEquals(2, ReminderRules.plan(items, { it.first }, { it.second }, 0, true, ReminderRules.Wake.CHANGED).carry.size)
        // Expected alarm times for four start times, with the exact flag set or not; a start at 0
        // gives no alarm.
        assertEquals(listOf(70_000L, 40_000L, 5_000L, 0L, null),
            listOf(ReminderRules.alarmAt(130_000, 0, true), ReminderRules.alarmAt(130_000, 0, false),
                ReminderRules.alarmAt(65_000, 0, false), ReminderRules.alarmAt(30_000, 0, false), ReminderRules.alarmAt(0, 0, true)))
        assertTrue(ReminderRules.tells(200_000, 300_000, 80_000))
    }

    @Test
    fun `today's sports events`() {
        val m = 60_000L
        // The country tag, competition prefix and "(directo)" are stripped, and "vs" becomes " -
        // ". At 105 minutes it counts; at 20 minutes it does not.
        assertEquals("Real Madrid - Barcelona", TodayEvents.eventName("(ES) LaLiga: Real Madrid vs Barcelona (directo)", 105 * m))
        // A "Resumen" prefix and the generic "Partido de hoy" side are rejected.
        assertNull(TodayEvents.eventName("Resumen: Real Madrid - Barcelona", 105 * m))
        assertNull(TodayEvents.eventName("Real Madrid - Barcelona", 20 * m))
        assertNull(TodayEvents.eventName("Partido de hoy - Barcelona", 105 * m))
        assertEquals("Gran Premio de Mónaco", TodayEvents.eventName("Gran Premio de Mónaco", 120 * m))
        // "recibe al" puts the subject first; "visita al" in the next line puts the visited team
        // first.
        assertEquals("Betis - Sevilla", TodayEvents.competitionEvent("(ES) LaLiga - En directo", "El Betis recibe al Sevilla hoy.", 110 * m))
        assertEquals("Getafe - Osasuna", TodayEvents.matchName("LaLiga", "Osasuna visita al Getafe", 100 * m))
        // A Highlights title is rejected even with a valid description.
        assertNull(TodayEvents.competitionEvent("LaLiga Highlights", "El Betis recibe al Sevilla", 110 * m))
        assertTrue(TodayEvents.isSportsChannel("DAZN 1", null))
        assertTrue(TodayEvents.isSportsChannel("Canal", "ES| Deportes"))
        assertFalse(TodayEvents.isSportsChannel("Sportsnet", null))

        val h = 60 * m
        val now = 20 * h + 30 * m
        val slots = sequenceOf(
            TodayEvents.Slot("ch1", "Real Madrid vs Barcelona", 20 * h, 22 * h),
            TodayEvents.Slot("ch2", "Real Madrid - Barcelona", 20 * h + 10 * m, 22 * h + 5 * m),
            TodayEvents.Slot("news", "Real Madrid - Barcelona", 20 * h, 22 * h),
            TodayEvents.Slot("ch1", "LaLiga: Betis - Sevilla", 23 * h, 25 * h),
            TodayEvents.Slot("ch2", "Betis - Sevilla", 18 * h, now),
        )
        // The same match on ch1 and ch2 merges into one event, spanning the earliest start to the
        // latest end. "news" is filtered out, and the Betis slot ending exactly at now is dropped.
        val events = TodayEvents.build(slots, { it != "news" }, now, 24 * h)
        assertEquals(listOf(
            TodayEvents.Event("Real Madrid - Barcelona", 20 * h, 22 * h + 5 * m, listOf("ch1", "ch2")),
            TodayEvents.Event("Betis - Sevilla", 23 * h, 25 * h, listOf("ch1")),
        ), events)

        val interests = TodayEvents.interestsOf("LaLiga: Betis - Sevilla", "Betis - Sevilla")
        // Teams become "t:" and the competition "c:", all in lower case.
        assertEquals(listOf("t:betis", "t:sevilla", "c:laliga"), interests)
        val byTitle = { e: TodayEvents.Event -> TodayEvents.interestsOf(e.title, e.title) }
        val taste = TodayEvents.learn(TodayEvents.Taste(mapOf("t:sevilla" to 2.0, "x" to 0.051)), listOf("t:sevilla"))
        // Learning raises "t:sevilla" from 2.0 to 2.94 and drops the small "x" weight.
        assertEquals(mapOf("t:sevilla" to 2.94), taste.weights.mapValues { Math.round(it.value * 100) / 100.0 })
        // The learned taste lifts Betis - Sevilla above the earlier match; blocking "t:betis"
        // restores time order.
        assertEquals(events.reversed(), TodayEvents.rank(events, taste, byTitle, { false }, now))
        assertEquals(events, TodayEvents.rank(events, taste.copy(blocked = setOf("t:betis")), byTitle, { false }, now))
        assertEquals(setOf("UK"), TodayEvents.countriesOf("UK: Sky Sports"))
        assertEquals(setOf("ES"), TodayEvents.countriesOf("ES|DAZN"))
        // An "HD:" prefix is not a country.
        assertTrue(TodayEvents.countriesOf("HD: Sports").isEmpty())
        assertTrue("MX" in TodayEvents.countriesFor("es"))
    }
}
