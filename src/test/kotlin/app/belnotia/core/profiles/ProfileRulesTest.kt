package app.belnotia.core.profiles

import app.belnotia.core.catalog.CategoryLayout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class ProfileRulesTest {
    @Test
    fun kidsRemovalAndNames() {
        assertFalse(ProfileRules.canBeKids(listOf(false, true), 0)) // the last adult
        assertTrue(ProfileRules.canBeKids(listOf(false, true), 1))
        assertFalse(ProfileRules.canRemove(listOf(false), 0))
        assertTrue(ProfileRules.nameTaken("  ÁNGELA ", listOf("Pedro", "angela")))
        assertFalse(ProfileRules.sameName("¡!", "¿?")) // nothing left to compare
        assertEquals(mapOf("medusa" to "Ana", "pelicano" to "Luis"),
            ProfileRules.avatarsTaken(listOf("medusa", "star", "003"), listOf("Ana", "Bea", "Luis"), except = 1))
    }

    @Test
    fun avatarsResolveToDistinctFaces() {
        // Old ids start at their own slot, unknown ones at the profile's; taken faces are skipped.
        assertEquals(listOf("medusa", "pelicano"), ProfileAvatars.faces(listOf("medusa", null)))
        assertEquals(listOf("dos-cabezas", "medusa", "belnotia"), ProfileAvatars.faces(listOf("001", "star", "belnotia")))
        assertEquals(listOf("pelicano", "piedra"), ProfileAvatars.faces(listOf("sun", "003")))
        assertEquals("medusa", ProfileAvatars.free(listOf("belnotia", "001")))
        assertFalse("nudo" in ProfileAvatars.ids)
        assertTrue(ProfileAvatars.known("nudo") && ProfileAvatars.known("018") && !ProfileAvatars.known("019"))
        assertEquals("avatars/256/avatar-pez-globo.webp", ProfileAvatars.file("pez-globo", 200))
        assertEquals("avatars/circular/128/avatar-dos-cabezas.webp", ProfileAvatars.file("star", 200, round = true))
        assertEquals(ProfileAvatars.back("dos-cabezas"), ProfileAvatars.back("zzz"))
    }

    @Test
    fun copyOntoKidsKeepsItsListAndMergesHidden() {
        val src = CategoryLayout(mapOf("live" to listOf("a", "b")), mapOf("live" to setOf("x")))
        val dst = CategoryLayout(mapOf("live" to listOf("b")), mapOf("live" to setOf("y"), "movies" to setOf("z")))
        assertEquals(src, ProfileCopy.categories(false, src, dst))
        assertEquals(CategoryLayout(src.order, mapOf("live" to setOf("x", "y"), "movies" to setOf("z"))), ProfileCopy.categories(true, src, dst))
        assertEquals(setOf("mine"), ProfileCopy.lists(true, setOf("theirs"), setOf("mine")))
        assertEquals(setOf("theirs"), ProfileCopy.lists(false, setOf("theirs"), setOf("mine")))
        assertNull(ProfileCopy.lists(false, emptySet(), setOf("mine")))
        assertTrue(ProfileCopy.kidsTarget(stored = false, editing = true))
    }
}
