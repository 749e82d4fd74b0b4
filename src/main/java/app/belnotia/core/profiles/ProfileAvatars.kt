/*
 * Keeps the avatar catalog and turns stored ids into what is shown. `faces` resolves each
 * profile's id to an effective character, replacing numeric, old-icon or unknown ids with a
 * `legacyFaces` entry chosen to avoid repeats. `free` and `ProfileRules.avatarsTaken` build on
 * that result. `file` and `back` map an id to an asset path and a background color, and both fall
 * back to the first `legacyFaces` face.
 */
package app.belnotia.core.profiles

// Catálogo de avatares de perfil: el id ES el nombre de archivo del webp.
object ProfileAvatars {
    /// Serie de rostros de respaldo: un id guardado que no es carácter se
    /// reemplaza por uno de esta serie.
    private val legacyFaces: List<String> =
        listOf(
            "dos-cabezas", "medusa", "pelicano", "piedra", "caquita", "monumento",
            "iguana",
            "crustaceo", "salamandra", "risa-cobalto", "caricia", "sobresalto", "nudo", "bostezo",
        )

    /// Orden visual del catálogo de caracteres.
    private val characters: List<String> =
        buildList {
            add("belnotia")
            addAll(legacyFaces)
            // `pez-globo` va justo después de `salamandra`.
            add(indexOf("salamandra") + 1, "pez-globo")
            addAll(listOf("pinguino", "polilla"))
        }

    /// Slots que siguen siendo caracteres pero quedan FUERA del picker.
    private val retired: Set<String> = setOf("nudo", "crustaceo", "salamandra")

    /// La superficie de selección.
    val ids: List<String> = characters.filter { it !in retired }

    /// Color plano del fondo de cada carácter, en el mismo orden que `characters`.
    private val backs: List<String> =
        listOf(
            "#3D3625", "#3D2A22", "#3D2822", "#3D3128", "#3D2E24",
            "#3D2B22", "#3D2C31", "#3D2F22", "#3D2A22", "#3D2B22",
            "#3D2D22", "#322D3D", "#3C3D33", "#3D2322", "#3D3322",
            "#3D3630", "#3D2F22", "#3D2B26",
        )

    /// Ids numéricos de catálogo anterior: "001" a "018".
    private val v6: List<String> = (1..18).map { it.toString().padStart(3, '0') }

    /// Ids heredados de íconos viejos que pueden estar guardados.
    val legacy: List<String> =
        listOf(
            "star", "moon", "sun", "heart", "bolt", "leaf", "wave", "mountain",
            "rocket", "cat", "owl", "fish", "flower", "music", "ball", "crown",
            "popcorn", "clapper", "gamepad", "planet", "cloud", "flame", "paw",
            "headphones",
        )

    /// Tallas de entrega del catálogo.
    val sizes: List<Int> = listOf(48, 96, 128, 256, 512)

    /// Tallas de entrega del círculo recortado.
    private val roundSizes: List<Int> = listOf(48, 96, 128)

    private fun isCharacter(id: String?): Boolean = id != null && id in characters

    /// Todo id aceptado: caracteres, `v6` y `legacy`.
    fun known(id: String?): Boolean = id != null && (isCharacter(id) || id in v6 || id in legacy)

    /// Color plano del fondo per-character; carácter desconocido → el del
    /// primer rostro de `legacyFaces`, el mismo criterio de fallback que `file`.
    fun back(id: String): String {
        val index = characters.indexOf(id)
        // Index 1 is `dos-cabezas`, the first `legacyFaces` entry, because `belnotia` sits at 0, so
        // an unknown id gets the color of the face that `file` draws.
        return backs[if (index >= 0) index else 1]
    }

    /// Rostros EFECTIVOS: los caracteres pasan, y el resto se reemplaza por un
    /// rostro de `legacyFaces`, cada uno DISTINTO al resto de la lista si se puede.
    fun faces(avatars: List<String?>): List<String> {
        // Seeding with the characters already in use makes each replacement avoid every visible
        // character; repeated character ids are still returned unchanged.
        val taken = avatars.filterNotNull().filter { it in characters }.toMutableSet()
        return avatars.mapIndexed { i, a ->
            if (a != null && isCharacter(a)) return@mapIndexed a
            // Un id de catálogo anterior arranca en su propia posición; si no,
            // en la posición del perfil.
            val old = maxOf(v6.indexOf(a), legacy.indexOf(a))
            // A null or unrecognized id gives -1 from both lookups, so the profile index is used
            // instead. Example: for ["medusa", null], the second profile starts at 1, finds
            // `medusa` taken and moves on to `pelicano`.
            val start = (if (old >= 0) old else i) % legacyFaces.size
            val pick = legacyFaces.indices
                .map { legacyFaces[(start + it) % legacyFaces.size] }
                .firstOrNull { it !in taken } ?: legacyFaces[start]
            taken.add(pick)
            pick
        }
    }

    /// Primer id libre entre los rostros EFECTIVOS; si no hay, el primero de `ids`.
    fun free(avatars: List<String?>): String {
        val shown = faces(avatars).toSet()
        // When every selectable id is already shown, this returns `belnotia` even though it is in
        // use.
        return ids.firstOrNull { it !in shown } ?: ids.first()
    }

    /// Talla de entrega mínima que cubre `px`. Si nada alcanza, la mayor.
    fun sizeFor(px: Int): Int = sizes.firstOrNull { it >= px } ?: sizes.last()

    /// Vía relativa del avatar.
    /// Cuadrado: `avatars/<size>/avatar-<id>.webp`. Con `round = true`:
    /// `avatars/circular/<size>/avatar-<id>.webp`.
    /// Un id que no es carácter cae al primer rostro de `legacyFaces`.
    fun file(id: String, px: Int, round: Boolean = false): String {
        val v = if (isCharacter(id)) id else legacyFaces.first()
        if (round) {
            // Circular assets stop at 128, so px 200 gives 128 here, while `sizeFor` gives 256 for
            // the square path.
            val size = roundSizes.firstOrNull { it >= px } ?: roundSizes.last()
            return "avatars/circular/$size/avatar-$v.webp"
        }
        return "avatars/${sizeFor(px)}/avatar-$v.webp"
    }
}
