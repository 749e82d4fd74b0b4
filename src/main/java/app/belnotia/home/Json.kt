/*
 * JSON for the agent, over the core's MiniJson: maps keep their key order, numbers come back as
 * Long or Double, and a request body that is blank or broken reads as an empty object.
 */
package app.belnotia.home

import app.belnotia.core.sync.MiniJson

object Json {
    /** Map (key order kept), List, String, Number, Boolean or null → compact JSON text. */
    fun write(value: Any?): String = MiniJson.write(value)

    /** Map, List, String, Long or Double, Boolean or null; throws IllegalArgumentException on malformed text. */
    fun parse(text: String): Any? = MiniJson.parse(text)

    /** Un objeto JSON; un cuerpo vacío, roto o que no es objeto da un mapa vacío. */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?> =
        runCatching { parse(text) as? Map<String, Any?> }.getOrNull() ?: emptyMap()
}
