/*
 * Classifies the result of knocking on home and maps media urls to a server key. outcome uses
 * onOwnNetwork to tell a refusal from the local network apart from plain silence. onOwnNetwork
 * parses dotted IPv4 text into an unsigned 32-bit value held in a Long, then compares it with each
 * own network under that network's mask.
 */
package app.belnotia.core.playback

import app.belnotia.core.home.BelnotiaHome
import app.belnotia.core.home.SmbSource

/**
 * Puro: el resultado de golpear la puerta de casa y a qué servidor pertenece cada url.
 */
object HomeKnock {

    /**
     * Si nadie contestó, un rechazo que venga de la propia red local cuenta como puerta cerrada;
     * si no, como silencio.
     */
    fun outcome(answered: Boolean, refused: List<String>, own: List<String>): HomeCheck = when {
        answered -> HomeCheck.ANSWERED
        refused.any { onOwnNetwork(it, own) } -> HomeCheck.CLOSED
        else -> HomeCheck.SILENT
    }

    /**
     * ¿El host es una IPv4 privada dentro de alguna de las redes propias? Cada red viene como
     * "dirección/prefijo" o "dirección/máscara".
     */
    fun onOwnNetwork(host: String, own: List<String>): Boolean {
        // Brackets are trimmed, but only dotted IPv4 parses, so any other host returns false.
        val h = v4(host.trim('[', ']')) ?: return false
        // 10.0.0.0/8, 172.16.0.0/12 o 192.168.0.0/16
        val lan = h ushr 24 == 10L || h ushr 20 == 0xAC1L || h ushr 16 == 0xC0A8L
        if (!lan) return false
        return own.any {
            val base = v4(it.substringBefore('/')) ?: return@any false
            val spec = it.substringAfter('/', "")
            val bits = spec.toIntOrNull()?.takeIf { b -> b in 8..32 }
            val mask = if (bits != null) maskOf(bits) else v4(spec) ?: return@any false
            mask >= maskOf(8) && h and mask == base and mask
        }
    }

    /**
     * With bits from 8 to 32 the shift stays between 0 and 24, and the final and drops anything
     * above bit 32.
     */
    private fun maskOf(bits: Int): Long = (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL

    private fun v4(s: String): Long? {
        val p = s.split('.')
        if (p.size != 4) return null
        var n = 0L
        for (t in p) {
            val b = t.toIntOrNull() ?: return null
            // The length check rejects forms like 0001 whose value would otherwise be in range.
            if (b !in 0..255 || t.length > 3) return null
            n = n shl 8 or b.toLong()
        }
        return n
    }

    /**
     * Clave del servidor al que pertenece la url, o null si no pertenece a ninguno.
     */
    fun serverOf(url: String, dlna: Boolean): String? = when {
        BelnotiaHome.isItem(url) -> BelnotiaHome.serverId(url)?.let { "bhome:$it" }
        SmbSource.isItem(url)   -> SmbSource.pc(url)?.lowercase()?.let { "smb:$it" }
        // dlna: la clave es el host de la url
        dlna -> Regex("""^https?://([^/?#]+)""", RegexOption.IGNORE_CASE)
            .find(url)?.groupValues?.get(1)?.lowercase()?.let { "dlna:$it" }
        else -> null
    }

    /** Si la url sólo es alcanzable desde la red de casa. */
    fun homeOnly(url: String, dlna: Boolean): Boolean =
        SmbSource.isItem(url) || dlna && !BelnotiaHome.isItem(url)
}
