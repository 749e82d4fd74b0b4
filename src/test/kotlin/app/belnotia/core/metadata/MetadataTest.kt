/*
 * Tests the metadata helpers with hand-built inputs. MetadataMatcher scores candidates against a
 * query and gives a reason for a pick or a refusal. SearchTitles turns a noisy file name into
 * ordered fallback queries. TitleChoice and SameWork choose between a folder and a file title and
 * judge whether two sets of facts describe one work. MediaLength reads a duration from the first
 * bytes of an MP4 or Matroska file.
 */
package app.belnotia.core.metadata

import java.nio.ByteBuffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MetadataTest {

    /**
     * Takes the title before the optional original title and popularity, then passes them on in
     * MetadataCandidate's argument order.
     */
    private fun c(id: Long, title: String, year: Int?, original: String? = null, pop: Double = 0.0) =
        MetadataCandidate(id, title, original, year, pop)

    @Test
    fun `matcher picks the clear best candidate and refuses to guess`() {
        val q = MetadataQuery(MediaType.MOVIE, "The Matrix", 1999)
        // "Matrix" of 1999 counts as an exact match for "The Matrix", so the leading "The" is not
        // weighed against it.
        val exact = MetadataMatcher.best(q, listOf(c(2, "Matrix Reloaded", 2003), c(1, "Matrix", 1999, pop = 99.0)))
        assertEquals(1L, exact.candidate?.id)
        assertEquals("exact title and year", exact.reason)
        // A confidence of 1.02 shows the score can exceed 1.
        assertEquals(1.02, exact.confidence, 1e-9)
        // Two equally good candidates give no pick rather than an arbitrary one.
        assertNull(MetadataMatcher.best(q, listOf(c(1, "Matrix", 1999), c(2, "Matrix", 1999))).candidate)
        // The right title with the year two off scores under the threshold.
        assertEquals("below threshold", MetadataMatcher.best(q, listOf(c(1, "Matrix", 2001))).reason)
        // With no year, the original title decides, and the accent in "Amélie" does not stop the
        // match.
        assertEquals(5L, MetadataMatcher.best(MetadataQuery(MediaType.MOVIE, "Amelie", null),
            listOf(c(5, "Le fabuleux destin", 2001, original = "Amélie"))).candidate?.id)
        // Exact titles from two years with no year in the query cannot be told apart.
        assertEquals("ambiguous", MetadataMatcher.best(MetadataQuery(MediaType.MOVIE, "Dune", null),
            listOf(c(1, "Dune", 1984), c(2, "Dune", 2021))).reason)
        assertEquals("no results", MetadataMatcher.best(q, emptyList()).reason)
        assertEquals(0.5, MetadataMatcher.similarity("Matrix", "The Matrix Reloaded"))
    }

    @Test
    fun `search titles clean a file name into likely queries`() {
        // The language prefix and "[1080p]" are dropped and "- 2019" becomes the year. The queries
        // go from the full clean title, to the title without its parentheses, to the parenthesised
        // word alone, to the title without its trailing number.
        val q = MetadataQuery(MediaType.SERIES, "ES| Dark 2 (Netflix) [1080p] - 2019", null)
        assertEquals(listOf(
            MetadataQuery(MediaType.SERIES, "Dark 2 (Netflix)", 2019),
            MetadataQuery(MediaType.SERIES, "Dark 2", 2019),
            MetadataQuery(MediaType.SERIES, "Netflix", 2019),
            MetadataQuery(MediaType.SERIES, "Dark", 2019),
        ), SearchTitles.of(q))
        // A language in parentheses is never tried as a title.
        assertEquals(listOf("Coco (latino)", "Coco"), SearchTitles.of(MetadataQuery(MediaType.MOVIE, "Coco (latino)", null)).map { it.title })
        assertFalse(SearchTitles.cleans(MetadataQuery(MediaType.MOVIE, "Show 45", null)))
        assertTrue(SearchTitles.cleans(MetadataQuery(MediaType.SERIES, "Show 4", null)))
    }

    @Test
    fun `folder or file title, and same work`() {
        // With 6000.0 as the last value, 130 and 98 give FILE while 106 and 100 give FOLDER.
        assertEquals(TitleChoice.Pick.FILE, TitleChoice.pick(1, 2, 130, 98, 6000.0))
        assertEquals(TitleChoice.Pick.FOLDER, TitleChoice.pick(1, 2, 106, 100, 6000.0))
        // Without the last value the folder title is kept; a null first value leaves only the
        // file.
        assertEquals(TitleChoice.Pick.FOLDER, TitleChoice.pick(1, 2, 130, 98, null))
        assertEquals(TitleChoice.Pick.FILE, TitleChoice.pick(null, 2, null, null, null))
        assertTrue(TitleChoice.needsLength(1, 2))
        // A bracketed year at the end is split off, but a title that is only a year is kept whole
        // with no year.
        assertEquals("Alien" to 1979, TitleChoice.split("Alien [1979]"))
        assertEquals("(1979)" to null, TitleChoice.split("(1979)"))

        // Different first fields are enough for DIFFERENT, even though the first facts list no
        // people.
        assertEquals(SameWorkVerdict.DIFFERENT, SameWork.check(WorkFacts("1"), WorkFacts("2", listOf("A"))))
        val cast = listOf("Keanu Reeves", "Carrie-Anne Moss", "Laurence Fishburne")
        // An initial with the right surname, and another first name with a cast surname, both
        // count as cast, giving SAME.
        assertEquals(SameWorkVerdict.SAME, SameWork.check(WorkFacts(people = listOf("K. Reeves", "Bob Fishburne")), WorkFacts(people = cast)))
        assertEquals(SameWorkVerdict.DIFFERENT, SameWork.check(WorkFacts(people = listOf("Ann Lee", "Bo Li")), WorkFacts(people = cast)))
        // Lengths of 50 and 100 minutes count as different works.
        assertEquals(SameWorkVerdict.DIFFERENT, SameWork.check(WorkFacts(minutes = 50), WorkFacts(minutes = 100)))
        // Unlike check with 50 and 100, length gives UNKNOWN for both 90 against 125 and 10
        // against 100.
        assertEquals(SameWorkVerdict.UNKNOWN, SameWork.length(90, 125))
        assertEquals(SameWorkVerdict.UNKNOWN, SameWork.length(10, 100))
    }

    @Test
    fun `media length from an mp4 or matroska head`() {
        // Sixteen bytes come before the mvhd box; its version 0 fields give a timescale of 1000
        // and a duration of 5,400,000, so 5,400 seconds.
        val mvhd = ByteBuffer.allocate(16 + 108).putInt(8).put("free".toByteArray()).putInt(0).putInt(0)
            .putInt(108).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(5_400_000)
        assertEquals(5400.0, MediaLength.seconds(mvhd.array()))
        // Version 1 has 64-bit time fields: 54,000 / 600 = 90 seconds.
        val v1 = ByteBuffer.allocate(120).putInt(120).put("mvhd".toByteArray()).put(1).put(ByteArray(3))
            .putLong(0).putLong(0).putInt(600).putLong(600L * 90)
        assertEquals(90.0, MediaLength.seconds(v1.array()))
        // A duration field with all bits set gives null instead of a length.
        assertNull(MediaLength.seconds(ByteBuffer.allocate(124).putInt(0).putInt(108).put("mvhd".toByteArray()).putInt(0)
            .putLong(0).putInt(1000).putInt(-1).array()))

        fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        val dur = ByteBuffer.allocate(4).putFloat(5000f).array()
        // Info carries a timestamp scale of 0x0F4240 = 1,000,000 ns and a float duration of 5000,
        // so 5000 × 1,000,000 ns = 5 s.
        val info = bytes(0x2A, 0xD7, 0xB1, 0x83, 0x0F, 0x42, 0x40) + bytes(0x44, 0x89, 0x84) + dur
        val mkv = bytes(0x1A, 0x45, 0xDF, 0xA3, 0x80) +                // EBML header, empty
            bytes(0x18, 0x53, 0x80, 0x67, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF) + // Segment, unknown size
            bytes(0xEC, 0x82, 0, 0) +                                   // Void, skipped
            bytes(0x15, 0x49, 0xA9, 0x66, 0x80 or info.size) + info
        assertTrue(MediaLength.isMatroska(mkv))
        assertEquals(5.0, MediaLength.seconds(mkv))
        // With three bytes of the float cut off, the duration is incomplete and no length is
        // returned.
        assertNull(MediaLength.seconds(mkv.copyOf(mkv.size - 3)))
    }
}
