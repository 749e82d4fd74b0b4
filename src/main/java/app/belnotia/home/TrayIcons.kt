/*
 * Picks a bundled tray PNG size from a physical pixel target and assembles all sizes into one
 * multi-resolution image. physicalSize gives the target, variantFor maps it to a shipped size, and
 * image loads every size through variant, preferred first.
 */
package app.belnotia.home

import javax.imageio.ImageIO

/** Tray icon variants, bundled as /brand/tray-<size>.png. */
object TrayIcons {
    /**
     * Must stay ascending, since variantFor takes the first entry not below the target.
     */
    val sizes = listOf(16, 20, 24, 28, 32, 40, 48, 64)

    /**
     * The preferred size in physical pixels: the larger of the reported size
     * and 16 scaled by the screen scale (at least 16).
     */
    fun physicalSize(reported: Int, scale: Double): Int =
        maxOf(reported, maxOf(Math.round(16 * scale).toInt(), 16))

    /** `physical` itself when we ship it, else the next one up so it scales down, else the largest. */
    fun variantFor(physical: Int): Int = sizes.firstOrNull { it >= physical } ?: sizes.last()

    /**
     * Any load failure, including a missing resource, yields a filled square of the requested
     * size, so this never returns null.
     */
    fun variant(size: Int): java.awt.image.BufferedImage {
        val img = try {
            TrayIcons::class.java.getResourceAsStream("/brand/tray-$size.png")?.use(ImageIO::read)
        } catch (e: Throwable) {
            null
        }
        if (img != null) return img
        // Missing or unreadable resource: fall back to a plain square in the brand color.
        return java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB).also {
            val g = it.createGraphics()
            g.color = java.awt.Color(0xD8, 0xB9, 0x8B)
            g.fillRect(0, 0, size, size)
            g.dispose()
        }
    }

    /**
     * The variant for `physical` first, followed by every other shipped size.
     */
    fun image(physical: Int): java.awt.image.BaseMultiResolutionImage {
        val preferred = variantFor(physical)
        // The first entry serves as the base image; for example physical 50 gives 64, then 16, 20,
        // 24, 28, 32, 40, 48.
        val order = (listOf(preferred) + sizes.filter { it != preferred })
        val arr = order.map { variant(it) }.toTypedArray<java.awt.Image>()
        return java.awt.image.BaseMultiResolutionImage(*arr)
    }
}
