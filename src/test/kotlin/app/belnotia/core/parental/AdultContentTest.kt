/*
 * Tests AdultContent.filter on a Catalog's movie groups and the group and title checks beside it.
 * The locked set removes groups by name. With adult true, adult groups and adult titles inside
 * other groups are removed too, while look-alike names stay.
 */
package app.belnotia.core.parental

import app.belnotia.core.catalog.Catalog
import app.belnotia.core.catalog.Group
import app.belnotia.core.catalog.Movie
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class AdultContentTest {
    // Each movie passes its title twice and the group "g"; only titles matter here.
    private fun movies(vararg t: String) = t.map { Movie(it, it, null, "g", null, null, "u") }

    @Test
    fun hidesLockedAndAdult() {
        val cat = Catalog(emptyList(), listOf(
            Group("Estrenos", movies("Dune", "Playboy TV Special")),
            Group("XXX", movies("A")),
            Group("Adult Swim", movies("Rick")),
            Group("Niños", movies("Bluey")),
            Group("Solo adultos", movies("Private Spice")),
        ), emptyList())
        // With adult false only the locked group goes; adult groups and the adult title stay, so
        // Estrenos keeps both films.
        val off = AdultContent.filter(cat, locked = setOf("Niños"), adult = false)
        assertEquals(listOf("Estrenos", "XXX", "Adult Swim", "Solo adultos"), off.movieGroups.map { it.name })
        assertEquals(2, off.movieGroups[0].items.size)
        // With adult true, XXX and Solo adultos go, Adult Swim stays, and the adult title is
        // removed from Estrenos.
        val on = AdultContent.filter(cat, locked = emptySet(), adult = true)
        assertEquals(listOf("Estrenos", "Adult Swim", "Niños"), on.movieGroups.map { it.name })
        assertEquals(listOf("Dune"), on.movieGroups[0].items.map { it.title })
        assertTrue(AdultContent.isAdultGroup("Hot +18") && AdultContent.isAdultGroup("Eróticas"))
        // "Private" or "Hot" alone does not mark a title; "18+" does.
        assertFalse(AdultContent.isAdultTitle("Private Practice"))
        assertFalse(AdultContent.isAdultTitle("Hot Shots"))
        assertTrue(AdultContent.isAdultTitle("Película 18+"))
    }
}
