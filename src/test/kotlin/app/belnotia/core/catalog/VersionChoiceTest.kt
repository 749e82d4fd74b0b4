/*
 * Tests VersionChoice in three parts. It sorts copy URLs into origins, ranks copies of a title and
 * builds labels that tell copies apart. For ranking, an explicit choice comes first, then
 * language, then picture quality, then origin. The `best` argument caps the quality the device can
 * use, and `atHome` flips whether home or list copies win a tie.
 */
package app.belnotia.core.catalog

import app.belnotia.core.catalog.VersionChoice.Copy
import app.belnotia.core.catalog.VersionChoice.Origin
import app.belnotia.core.catalog.VersionChoice.Parts
import app.belnotia.core.normalize.VideoQuality
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class VersionChoiceTest {
    @Test
    fun originFromUrl() {
        assertEquals(Origin.HOME, VersionChoice.originOf("smb://nas/cine/a.mkv"))
        assertEquals(Origin.HOME, VersionChoice.originOf("bhome://abc/r1/a.mkv"))
        // The smb share in the line above is HOME, but with a query string it is expected as LIST,
        // so the query counts as well as the scheme.
        assertEquals(Origin.LIST, VersionChoice.originOf("smb://nas/cine?n=Cine"))
        assertEquals(Origin.DEVICE, VersionChoice.originOf("file:///sdcard/a.mkv"))
        assertEquals(Origin.LIST, VersionChoice.originOf("https://cdn.example/a.mkv"))
    }

    @Test
    fun pickByChoiceThenLanguageThenPictureThenPlace() {
        val list4k = Copy("l4k", VideoQuality.UHD, "es", Origin.LIST, 1)
        val homeHd = Copy("hhd", VideoQuality.HD, "es", Origin.HOME)
        val homeUnknown = Copy("h?", null, "es", Origin.HOME)
        val listSd = Copy("lsd", VideoQuality.SD, "es", Origin.LIST, 0)
        val latam = Copy("lat", VideoQuality.UHD, "es-419", Origin.LIST, 0)
        val all = listOf(listSd, homeUnknown, homeHd, list4k, latam)
        // With no explicit choice, the UHD list copy beats the HD home copy even at home. Quality
        // outranks place once the language matches, and "lat" drops out because "es-419" is not
        // "es".
        assertEquals("l4k", VersionChoice.pick(all, null, "es", atHome = true)?.id)
        assertEquals("lat", VersionChoice.pick(all, null, "es-419", atHome = true)?.id)
        // An explicit choice wins even though "lsd" is the lowest known quality.
        assertEquals("lsd", VersionChoice.pick(all, "lsd", "es", atHome = true)?.id)
        // Above the device's best quality, 4K falls behind every known quality.
        assertEquals(listOf("hhd", "h?", "lsd", "l4k", "lat"), VersionChoice.order(all, null, "es", atHome = true, best = VideoQuality.FHD).map { it.id })
        // Away from home an unknown home copy scores nothing and lists come first.
        assertEquals(listOf("hhd", "lsd", "l4k", "h?", "lat"), VersionChoice.order(all, null, "es", atHome = false, best = VideoQuality.FHD).map { it.id })
        // Equal quality and no language leave only the origin to decide: HOME first at home, LIST
        // first away. The differing fifth argument does not override this.
        val twins = listOf(Copy("b", VideoQuality.HD, null, Origin.LIST, 5), Copy("a", VideoQuality.HD, null, Origin.HOME, 9))
        assertEquals(listOf("a", "b"), VersionChoice.order(twins, null, "any", atHome = true).map { it.id })
        assertEquals(listOf("b", "a"), VersionChoice.order(twins, null, "any", atHome = false).map { it.id })
    }

    @Test
    fun labelsAddGroupThenNumbers() {
        // The two "Lista · 1080p · X" entries share every part, so they get numbers. The third
        // part is shown only where it separates clashing labels: Y is added but the identical Z's
        // are not, and the unique "Casa · 4K" gets nothing. The blank " " quality is dropped.
        val p = listOf(
            Parts("Lista", listOf("1080p"), "X"), Parts("Lista", listOf("1080p", " "), "Y"),
            Parts("Lista", listOf("1080p"), "X"), Parts("Casa", listOf(VersionChoice.qualityLabel(VideoQuality.UHD)!!), "X"),
            Parts("Lista", listOf("720p"), "Z"), Parts("Lista", listOf("720p"), "Z"),
        )
        assertEquals(
            listOf("Lista · 1080p · X · 1", "Lista · 1080p · Y", "Lista · 1080p · X · 2", "Casa · 4K", "Lista · 720p · 1", "Lista · 720p · 2"),
            VersionChoice.labels(p) { "$it" },
        )
    }
}
