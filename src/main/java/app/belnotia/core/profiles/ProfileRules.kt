/*
 * Checks profile edits: kids flags, removal, duplicate names, and which effective avatars the
 * other profiles occupy.
 */
package app.belnotia.core.profiles

import app.belnotia.core.text.TextFold

object ProfileRules {
    /** Un perfil puede ser kids solo si queda al menos otro adulto. */
    fun canBeKids(kids: List<Boolean>, index: Int): Boolean =
        kids.withIndex().any { it.index != index && !it.value }

    /** Y siempre queda al menos un perfil. */
    fun canRemove(kids: List<Boolean>, index: Int): Boolean =
        kids.size > 1 && canBeKids(kids, index)

    /** Compara por clave normalizada; una clave vacía nunca coincide. */
    fun sameName(a: String, b: String): Boolean {
        val ak = TextFold.matchKey(a)
        // Checking for emptiness first stops two names that both normalize to nothing from
        // counting as equal.
        return ak.isNotEmpty() && ak == TextFold.matchKey(b)
    }

    fun nameTaken(name: String, others: List<String>): Boolean = others.any { sameName(it, name) }

    /**
     * Qué emblemas está ocupando quién: el primer perfil por emblema efectivo,
     * sin contar el perfil `except`. Sin nombre para el índice → "".
     */
    fun avatarsTaken(avatars: List<String>, names: List<String>, except: Int): Map<String, String> {
        val faces = ProfileAvatars.faces(avatars)
        val out = LinkedHashMap<String, String>()
        // Because `faces` resolves ids first, a profile storing an old id occupies its replacement
        // face, and the first profile per face wins.
        faces.forEachIndexed { i, face ->
            if (i != except && !out.containsKey(face)) out[face] = names.getOrElse(i) { "" }
        }
        return out
    }
}
