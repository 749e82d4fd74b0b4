package app.belnotia.core.display

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class LogoFrameTest {
    private fun image(w: Int, h: Int, bg: Int, ink: Int, box: IntRange, rows: IntRange) =
        IntArray(w * h) { i -> if (i % w in box && i / w in rows) ink else bg }

    @Test
    fun boundsOverMatteOrTransparency() {
        // Dark ink on a transparent asset gets the light tile.
        val f = LogoFrame.analyze(image(20, 10, 0, 0xFF101010.toInt(), 5..14, 2..6), 20, 10)!!
        assertEquals(listOf(5, 2, 15, 7), listOf(f.left, f.top, f.right, f.bottom))
        assertEquals(LogoFrame.LIGHT_TILE, f.background)
        // White ink needs no tile.
        assertNull(LogoFrame.analyze(image(20, 10, 0, -1, 5..14, 2..6), 20, 10)!!.background)
        // A flat opaque border is the matte: near colours are not ink, and it is the tile.
        val red = 0xFFC01010.toInt()
        val m = LogoFrame.analyze(image(20, 10, red, -1, 3..4, 4..5), 20, 10)!!
        assertEquals(listOf(3, 4, 5, 6), listOf(m.left, m.top, m.right, m.bottom))
        assertEquals(red, m.background)
        assertNull(LogoFrame.analyze(IntArray(100), 10, 10))
        assertNull(LogoFrame.analyze(IntArray(9) { -1 }, 3, 3))
    }

    @Test
    fun placeFitsTheSafeArea() {
        val f = LogoFrame.Frame(0, 0, 50, 50, null)
        assertArrayEquals(floatArrayOf(66f, 16f, 134f, 84f), LogoFrame.place(f, 200f, 100f), 1e-3f)
        assertArrayEquals(floatArrayOf(85f, 35f, 115f, 65f), LogoFrame.place(LogoFrame.Frame(0, 0, 10, 10, null), 200f, 100f), 1e-3f)
    }
}
