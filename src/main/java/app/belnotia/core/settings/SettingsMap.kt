/*
 * Holds the whole settings catalogue as fixed tables (SECTIONS, ENTRIES, HELP) and derives
 * per-platform, per-licensing views from them on request. Every filtered view (sections, blocks,
 * suggested) starts from entries(platform, licensingUi), so a change to that filter changes all of
 * them together. Order always comes from the table order in SECTIONS, ENTRIES, HELP and SUGGESTED,
 * never from sorting. The account section is relabelled when the licensing interface is off, and
 * sections and sectionLabel do this separately, so they must stay in agreement. The object holds
 * no mutable state of its own apart from the lazily built texts set.
 */
package app.belnotia.core.settings

/** Todo lo de Ajustes, en castellano y por el mismo camino para webOS y Android. */
object SettingsMap {

    /**
     * Id of the search section; sections() keeps it unconditionally because no entry in ENTRIES
     * names it as its section, so the "has something to show" test would otherwise always drop it.
     */
    const val SEARCH = "search"

    // Etiquetas que se repiten en secciones y entradas.
    private const val ACCOUNT = "Cuenta y esta tele"
    /**
     * Used twice: as the label of the tvName entry and as the replacement label of the account
     * section when licensingUi is false; texts also adds it through OWN_TEXTS, and the set
     * collapses the duplicate with the tvName label into one element.
     */
    private const val THIS_TV = "Esta tele"
    /**
     * Serves as the label of the guides entry and as the group of that entry and of addGuide and
     * guideFromPhone, so the group title and the entry label are always the same string.
     */
    private const val GUIDES = "Guías de TV"
    /**
     * Same double use as GUIDES: label of the categories entry and group of both categories and
     * lockCategories.
     */
    private const val CATEGORIES = "Categorías"
    /**
     * Only a group name here, shared by the audio and versionLang entries of the language section;
     * no entry uses it as a label.
     */
    private const val AUDIO = "Audio"
    /**
     * Labels the subs entry and groups all five subtitle entries (subs, subSize, subBg, subColor,
     * subPos), so they render under one heading.
     */
    private const val SUBTITLES = "Subtítulos"

    /** Orden y si agrupan (varios sub-ajustes bajo un título). */
    val SECTIONS = listOf(
        SettingsSection(SEARCH, "Buscar en Ajustes", titled = false),
        SettingsSection("lists", "Listas", titled = false),
        SettingsSection("videos", "Tus vídeos", titled = false),
        SettingsSection("language", "Idioma y subtítulos", titled = true),
        SettingsSection("picture", "Imagen y sonido", titled = true),
        SettingsSection("connection", "Cortes y conexión", titled = true),
        SettingsSection("alerts", "Recordatorios", titled = false),
        SettingsSection("profiles", "Perfiles y control parental", titled = false),
        SettingsSection("account", "Cuenta y esta tele", titled = false),
        SettingsSection("general", "General", titled = true),
        SettingsSection("advanced", "Avanzado", titled = true),
        SettingsSection("help", "Ayuda y atajos", titled = true),
    )

    /** El orden de esta lista manda dentro de cada sección. */
    val ENTRIES = listOf(
        SettingsEntry(
            id = "lists.rows", section = "lists", label = "Tus listas",
            words = "lista, listas, m3u, xtream, iptv, proveedor, actualizar, quitar|buscar",
        ),
        SettingsEntry("addList", "lists", "Añadir otra lista",
            "añadir, nueva lista, m3u, url, enlace, dirección, xtream, qr, demo, otra persona, invitación|buscar"),
        SettingsEntry("refreshAll", "lists", "Actualizar todas",
            "actualizar, recargar, refrescar|buscar",
            anchor = "addList"),
        SettingsEntry("mergeLists", "lists", "Al añadir otra lista",
            "unir, juntar, separar, por separado, varias listas|buscar",
            hint = "Unidas se ven juntas; por separado, una cada vez, cambiando desde la barra"),
        SettingsEntry("myAccount", "lists", "Gestiona tus listas desde el ordenador",
            words = "ordenador, web, mi cuenta, reproductor.example, navegador|buscar",
            licensing = true),
        SettingsEntry("guides", "lists", GUIDES,
            "guía, epg, xmltv, programación, horarios|buscar",
            hint = "Si tu lista no trae guía o le faltan canales, añade la dirección de una guía XMLTV. Se usa junto a la de tus listas.",
            group = GUIDES),
        SettingsEntry("addGuide", "lists", "Añadir guía",
            "añadir guía, xmltv, epg, programación|buscar",
            group = GUIDES, anchor = "guides"),
        SettingsEntry("guideFromPhone", "lists", "Enviar una guía desde el móvil",
            "móvil, teléfono, archivo, xmltv|buscar",
            group = GUIDES, anchor = "guides"),
        SettingsEntry("categories", "lists", CATEGORIES,
            "categorías, ordenar, ocultar, esconder, grupos, canales, películas, series|buscar",
            hint = "Ordénalas y oculta las que no uses. Solo en este perfil; las nuevas aparecen al final.",
            group = CATEGORIES),
        SettingsEntry("lockCategories", "lists", "Bloquear categorías con PIN",
            "bloquear, pin, adultos, niños|buscar",
            group = CATEGORIES),

        SettingsEntry("homeServers", "videos", "Tus PCs y servidores",
            "pc, ordenador, portátil, windows, plex, dlna, jellyfin, emby, nas, carpeta, disco, servidor, belnotia en casa|buscar"),
        SettingsEntry("pcState", "videos", "Estado del PC",
            "encender, apagar, suspender, wake, wol, despertar, discos|buscar",
            anchor = "homeServers"),
        SettingsEntry("searchNetwork", "videos", "Buscar en mi red",
            "buscar, red, wifi, plex, dlna, carpeta compartida, añadir pc|buscar"),
        SettingsEntry("awayQuality", "videos", "Calidad fuera de casa",
            "calidad, fuera, fuera de casa, viaje, hotel, 4g, móvil, datos, megas, gigas, ahorro, 4k, uhd, hd, resolución|buscar",
            hint = "Al ver tus vídeos de casa desde otra red. «Original» puede pararse a cargar; «Ahorro de datos» gasta como mucho 1,8 GB por hora."),
        SettingsEntry("homeHint", "videos", "Avisar si hay vídeos en mi red",
            "aviso, avisar, red, vídeos nuevos|buscar",
            hint = "Una vez por servidor, cuando Belnotia encuentre uno nuevo"),

        SettingsEntry("audio", "language", "Idioma del audio",
            "idioma, lenguaje, doblaje, castellano, español, inglés, original, audio, sonido, voces|buscar",
            hint = "Si el canal o la película lo tiene", group = AUDIO),
        SettingsEntry("versionLang", "language", "Versión de películas y series",
            "versión, castellano, latino, vose, original, subtitulada, idioma, doblaje|buscar",
            hint = "Cuando tus listas la tienen en varios idiomas", group = AUDIO),
        SettingsEntry("subs", "language", SUBTITLES,
            "subtítulos, subs, srt, letras, cc, sordos, idioma|buscar",
            hint = "Se activan solos cuando existen", group = SUBTITLES),
        SettingsEntry("subSize", "language", "Tamaño de los subtítulos",
            "subtítulos, letra, grande, pequeño, tamaño|buscar", group = SUBTITLES),
        SettingsEntry("subBg", "language", "Fondo de los subtítulos",
            "subtítulos, fondo, contorno, legible|buscar",
            hint = "Un fondo los hace legibles sobre imágenes claras", group = SUBTITLES),
        SettingsEntry("subColor", "language", "Color de los subtítulos",
            "subtítulos, color, amarillo, blanco|buscar", group = SUBTITLES),
        SettingsEntry("subPos", "language", "Posición de los subtítulos",
            "subtítulos, posición, arriba, abajo, marcador|buscar",
            hint = "Más arriba si tapan rótulos o el marcador", group = SUBTITLES),

        SettingsEntry("fit", "picture", "Formato de imagen",
            "imagen, pantalla, estirar, 4:3, zoom, bordes, negro, rellenar, formato|buscar",
            hint = "Para un canal o título concreto: Imagen, en el reproductor"),
        SettingsEntry("matchRate", "picture", "Ajustar la frecuencia de la tele",
            "tirones, saltos, fluidez, hz, hercios, 50, 24, frecuencia, fotogramas|buscar",
            webos = false,
            hint = "La tele cambia a la frecuencia del vídeo (50 Hz en muchos canales europeos, 24 en el cine) y se van los tirones. Al cambiar, la imagen puede quedarse en negro un momento."),

        SettingsEntry("standby", "connection", "Sin cortes",
            "cortes, se corta, se para, congela, buffering, caídas, cargando, otra lista|buscar",
            hint = "Si el canal está en otra de tus listas, la tiene preparada para cambiar al instante si se corta. Usa más datos.",
            webos = false),
        SettingsEntry("vpn", "connection", "VPN",
            "vpn, privada, conexión privada, surfshark, nord, proton, express|buscar"),
        SettingsEntry("vpnOnly", "connection", "Ver solo con VPN",
            "vpn, privada, solo con vpn, proteger|buscar",
            hint = "Si la VPN no está conectada, nada se reproduce hasta que vuelva",
            webos = false),
        SettingsEntry("retryLine", "connection", "Si un canal o una película falla",
            "cortes, falla, se corta, reintentar, otra lista, versiones, no funciona|buscar",
            hint = "Si un canal o una película falla, Belnotia lo intenta sola con la misma emisión en tus otras listas y, en películas, con sus otras versiones."),

        SettingsEntry("reminders", "alerts", "Recordatorios",
            "avisos, recordatorio, alarma, partido, empieza|buscar"),
        SettingsEntry("alertWords", "alerts", "Avisos por palabra",
            "mi equipo, equipo, partido, palabra, piloto, serie, avisos por palabra, seguir|buscar",
            hint = "Un minuto antes de cualquier programa de la guía que la lleve en el título: una serie, un concurso, un presentador…"),

        SettingsEntry("profiles", "profiles", "Perfiles",
            "perfil, usuario, avatar, personaje, familia|buscar"),
        SettingsEntry("addKids", "profiles", "Añadir perfil infantil",
            "niños, infantil, hijos|buscar", anchor = "profiles"),
        SettingsEntry("parental", "profiles", "Control parental",
            "pin, contraseña, niños, adultos, bloquear, parental, proteger|buscar"),
        SettingsEntry("lockedCategories", "profiles", "Categorías bloqueadas",
            "bloquear, categorías, adultos, ocultar|buscar", anchor = "parental"),
        SettingsEntry("autoAdult", "profiles", "Ocultar lo de adultos",
            "adultos, xxx, +18, ocultar|buscar", anchor = "parental"),
        SettingsEntry("showLocked", "profiles", "Mostrar bloqueado esta sesión",
            "desbloquear, ver lo bloqueado|buscar", anchor = "parental"),
        SettingsEntry("pinRecovery", "profiles", "Nuevo código de recuperación",
            "olvidé el pin, recuperar, código|buscar", anchor = "parental"),

        SettingsEntry("account", "account", "Cuenta",
            "cuenta, licencia, pagar, comprar, suscripción, renovar, dispositivos, activar, correo|buscar",
            licensing = true),
        SettingsEntry("sync", "account", "Sincronización",
            "sincronizar, otra tele, sync, pin de la cuenta, código de recuperación|buscar",
            licensing = true, anchor = "account"),
        SettingsEntry("release", "account", "Desactivar esta tele",
            "desactivar, liberar, quitar tele|buscar",
            licensing = true, anchor = "account"),
        SettingsEntry("tvName", "account", THIS_TV,
            "nombre, etiqueta, esta tele, renombrar|buscar",
            hint = "El nombre y la etiqueta con que aparece en reproductor.example/mi-cuenta",
            webos = false),

        SettingsEntry("appLanguage", "general", "Idioma de la app",
            "idioma, lenguaje, language, español, inglés, menús|buscar",
            hint = "La app se vuelve a abrir en el idioma elegido"),
        SettingsEntry("textScale", "general", "Tamaño del texto",
            "letra, texto, grande, ver mejor, vista, tamaño|buscar",
            hint = "Letra más grande en toda la app, para leer mejor desde lejos"),
        SettingsEntry("textTitles", "general", "Títulos de películas y series",
            "logo, logotipo, título, texto, letras, nombre|buscar",
            hint = "El logo oficial de la película o serie, o su título escrito"),
        SettingsEntry("startLast", "general", "Al abrir la app",
            "empezar, arrancar, abrir, último canal, inicio|buscar",
            hint = "Puede empezar directamente en el canal que veías"),
        SettingsEntry("phoneRemote", "general", "Mando en el móvil",
            "móvil, teléfono, mando, teclado, escribir, control remoto|buscar",
            hint = "Maneja la tele y escribe desde el móvil, en tu Wi-Fi"),
        SettingsEntry("pairPhone", "general", "Emparejar un móvil",
            "emparejar, qr, código|buscar", anchor = "phoneRemote"),
        SettingsEntry("backup", "general", "Copia de seguridad",
            "copia, backup, guardar, restaurar, exportar, cambiar de tele|buscar",
            hint = "Guarda en el móvil tus listas, perfiles y ajustes, o recupéralos"),
        SettingsEntry("suggestions", "general", "Sugerencias",
            "sugerencias, consejos, ideas, avisos, molestar|buscar",
            hint = "Una idea pequeña cuando acaba de hacer falta: como mucho una cada " +
                "vez que abres la app y tres por semana. Nunca encima de lo que ves."),

        SettingsEntry("effects", "advanced", "Efectos de la interfaz",
            "lento, rápido, efectos, animaciones, ligero, fluidez, tirones|buscar",
            hint = "Automático los ajusta a lo que esta tele aguanta. Las funciones son las mismas en todos"),
        SettingsEntry("crashReports", "advanced", "Enviar informes de fallos",
            "fallos, errores, cierres, diagnóstico, privacidad|buscar"),
        SettingsEntry("techInfo", "advanced", "Información técnica",
            "técnica, versión, modelo, códec, memoria, soporte, estadísticas|buscar"),
        SettingsEntry("metaInfo", "advanced", "Información de películas y series",
            "carátulas, sinopsis, thetvdb, información|buscar"),
        SettingsEntry("about", "advanced", "Acerca de Belnotia",
            "acerca, qué es, belnotia, reproductor|buscar"),
        SettingsEntry("licenses", "advanced", "Licencias de terceros",
            "licencias, código abierto, open source, créditos, avisos legales, software, terceros|buscar",
            hint = "El software de otros autores que usa Belnotia, con sus licencias"),
        SettingsEntry("removeEverything", "advanced", "Borrar todas las listas y datos",
            "borrar, reset, de fábrica, empezar de cero, eliminar todo|buscar"),

        SettingsEntry("help.menus", "help", "Mantén pulsado OK",
            "mantener ok, pulsar largo, menú, opciones, mi lista, ocultar canal, seguir a un equipo|buscar"),
        SettingsEntry("watched", "help", "Marcar como visto",
            "visto, vista, ya la vi, no visto|buscar", anchor = "help.menus"),
        SettingsEntry("favorites", "help", "Favoritos",
            "favoritos, favorito, estrella, mis canales|buscar", anchor = "help.menus"),
        SettingsEntry("help.startOver", "help", "Ver desde el principio",
            "principio, desde el principio, empezar, llego tarde, programas pasados, catch up, timeshift|buscar"),
        SettingsEntry("help.keys", "help", "Atajos del mando",
            "atajos, teclas, mando, botones, guía, info, números, número de canal, tecla amarilla, último canal, magic remote|buscar"),
        SettingsEntry("stats", "help", "Ver estadísticas de reproducción",
            "estadísticas, bitrate, códec, resolución, fotogramas, info|buscar", anchor = "help.keys"),
        SettingsEntry("help.contact", "help", "Escribir a soporte",
            "ayuda, soporte, contacto, correo, problema|buscar"),
    )

    /** Los temas de «Ayuda y atajos», con las líneas de todas las plataformas. */
    val HELP = listOf(
        HelpTopic("help.menus", "Mantén pulsado OK", listOf(
            HelpLine("Reanudar, empezar de nuevo, marcar como visto y Mi lista", lead = "Películas y series"),
            HelpLine("Abrirlos en otro reproductor, como VLC o Kodi", lead = "Películas y series", webos = false),
            HelpLine("Ver el partido en otro canal, avisarte o seguir a un equipo", lead = "Hoy"),
            HelpLine("Añadir el canal a favoritos u ocultarlo", lead = "TV en directo"),
            HelpLine("Verlo desde el principio o que te avise", lead = "Guía"),
            HelpLine("Actualizar una lista, verla sola o quitarla", lead = "Ajustes"),
        ), "Deja pulsado OK sobre algo para ver todo lo que puedes hacer con ello."),
        HelpTopic("help.startOver", "Ver desde el principio", listOf(
            HelpLine("Mantén OK en la Guía y elige «Ver desde el principio»", lead = "En emisión"),
            HelpLine("Mantén OK en la Guía y elige «Ver este programa»", lead = "Ya emitido"),
            HelpLine("Abre sus opciones y elige «Guía»", lead = "Viendo un canal"),
            HelpLine("Mantén OK y elige «Ver desde el principio»", lead = "Películas y series"),
        ), note = "Solo si tu lista guarda los programas pasados; si no, la ficha del programa lo dice."),
        HelpTopic("help.keys", "Atajos del mando", listOf(
            HelpLine("Cambiar de canal", listOf("↑", "↓", "/", "CH+", "CH−"), context = "Viendo un canal"),
            HelpLine("Opciones del canal", listOf("OK", "/", "→")),
            HelpLine("Lista de canales", listOf("←")),
            HelpLine("La guía encima del canal", listOf("Guía")),
            HelpLine("Barra del canal y estadísticas", listOf("Info")),
            HelpLine("Ir a un canal por su número", listOf("0–9")),
            HelpLine("Volver al canal anterior", listOf("Último canal")),
            HelpLine("Añadirlo a favoritos o quitarlo", listOf("Amarilla"), webos = false),
            HelpLine("Pasar de página", listOf("CH+", "CH−"), context = "En la Guía"),
            HelpLine("Cambiar de día", listOf("⏪", "⏩")),
            HelpLine("Ficha del programa", listOf("Info")),
            HelpLine("Retroceder y avanzar", listOf("←", "→"), context = "Películas y series"),
            HelpLine("Mantenlo pulsado para volver a Inicio", listOf("Atrás"), context = "En cualquier sitio"),
            HelpLine("Pasar el puntero ilumina, pulsar elige y la rueda desplaza", lead = "Magic Remote", android = false),
        )),
        HelpTopic("help.contact", "Escribir a soporte", listOf(
            HelpLine("¿Algo no va? Escríbenos a soporte@reproductor.example y cuéntanos qué tele tienes: lo ves en Avanzado › Información técnica."),
        )),
    )

    /**
     * Extra strings shown on screen beyond what the tables hold; texts appends them last, after
     * walking SECTIONS, ENTRIES and HELP.
     */
    private val OWN_TEXTS = listOf(THIS_TV)

    /** Todos los textos que muestran Ajustes y la ayuda. */
    val texts: Set<String> by lazy {
        // by lazy builds this once, on first access, and the default lazy mode synchronises that
        // first build; buildSet keeps insertion order and drops repeats, so a string used in
        // several places, such as "Recordatorios" (both the alerts section label and the reminders
        // entry label), appears once.
        buildSet {
            // Section labels come from the raw table, so the replacement account label is not
            // collected here; it arrives through the tvName entry and OWN_TEXTS.
            SECTIONS.forEach { add(it.label) }
            // Every entry is walked with no platform or licensing filter, so the set covers the
            // strings of all platforms at once, including entries that entries() hides on the
            // current one.
            ENTRIES.forEach { e ->
                add(e.label); add(e.words)
                // hint and group are optional; only non-null values are added. Group values
                // usually repeat an entry label (GUIDES, CATEGORIES, SUBTITLES), which the set
                // deduplicates.
                e.hint?.let(::add); e.group?.let(::add)
            }
            // Topics are read from HELP directly rather than through help(platform), so lines
            // shown on only one platform are still collected.
            HELP.forEach { t ->
                add(t.title); t.intro?.let(::add); t.note?.let(::add)
                t.lines.forEach { l ->
                    add(l.text); l.lead?.takeIf { it != "Magic Remote" }?.let(::add)
                    // Only some lines in HELP set context; for the rest this adds nothing.
                    l.context?.let(::add)
                    // Each element of the line's wordKeys is added individually; values repeated
                    // across lines collapse to a single element in the set.
                    addAll(l.wordKeys)
                }
            }
            // Textos que se usan además de los de las tablas.
            addAll(OWN_TEXTS)
        }
    }

    /**
     * The one filter all views share: an entry survives exactly when its on(platform, licensingUi)
     * returns true, and ENTRIES order is preserved. entry(id) is the only lookup that bypasses it.
     */
    fun entries(platform: SettingsPlatform, licensingUi: Boolean): List<SettingsEntry> =
        ENTRIES.filter { it.on(platform, licensingUi) }

    /** Solo las secciones que tienen algo que mostrar, más la de buscar. Sin la
     * interfaz de licencias, la de la cuenta se llama «Esta tele». */
    fun sections(platform: SettingsPlatform, licensingUi: Boolean): List<SettingsSection> {
        // Ids of sections that keep at least one visible entry after filtering; a section whose
        // entries are all filtered out for this platform and licensing state is absent from this
        // set.
        val shown = entries(platform, licensingUi).map { it.section }.toSet()
        // Result order is SECTIONS order, not entry order, and SEARCH is always kept. The account
        // section, when licensingUi is false, is rebuilt as a new SettingsSection with the same id
        // and titled flag and the THIS_TV label; all others pass through unchanged.
        return SECTIONS
            .filter { it.id == SEARCH || it.id in shown }
            .map { if (it.id == "account" && !licensingUi) SettingsSection(it.id, THIS_TV, it.titled) else it }
    }

    /**
     * Label lookup for a caller holding only a section id; unlike sections(), it takes no platform
     * and does not check whether the section currently has anything to show.
     */
    fun sectionLabel(id: String, licensingUi: Boolean): String {
        // Mirrors the relabelling done in sections(); if one changes without the other, a section
        // heading and its entry in the section list would show different names.
        if (id == "account" && !licensingUi) return THIS_TV
        // An unknown id falls back to the id itself, so sectionLabel("foo", true) returns "foo"
        // rather than null or throwing.
        return SECTIONS.firstOrNull { it.id == id }?.label ?: id
    }

    /**
     * Los bloques de una sección, en orden: uno por ancla, con su grupo.
     */
    fun blocks(section: String, platform: SettingsPlatform, licensingUi: Boolean): List<SettingsBlock> {
        // Anchors already turned into a block; HashSet.add returns false on a repeat, so only the
        // first visible entry for each anchor yields a block.
        val seen = HashSet<String>()
        // The && short-circuits, so seen.add runs only for entries of the requested section and
        // anchors from other sections never reach seen. Example: three visible entries with
        // anchors a, a, b give two blocks, a then b, and each block takes its group from the first
        // entry with that anchor. Filtering through entries() first means a hidden entry can
        // neither create nor claim an anchor's block.
        return entries(platform, licensingUi)
            .filter { it.section == section && seen.add(it.anchor) }
            .map { SettingsBlock(it.anchor, it.group) }
    }

    /** La ayuda, con solo las líneas de esa plataforma. */
    fun help(platform: SettingsPlatform): List<HelpTopic> = HELP.map { t ->
        HelpTopic(
            t.anchor, t.title,
            t.lines.filter { if (platform == SettingsPlatform.ANDROID) it.android else it.webos },
            t.intro, t.note,
        )
    }

    /**
     * Ajustes que se proponen, si esta plataforma los tiene; como mucho tres.
     */
    private val SUGGESTED = listOf("subs", "standby", "phoneRemote", "vpn")

    /**
     * SUGGESTED order is the priority and take(3) caps the result. If all four ids are visible the
     * result is subs, standby, phoneRemote and vpn is dropped; if standby is filtered out on this
     * platform the result is subs, phoneRemote, vpn.
     */
    fun suggested(platform: SettingsPlatform, licensingUi: Boolean): List<SettingsEntry> {
        // Filtering before matching means a suggested id hidden on this platform or licensing
        // state frees its slot for the next id in SUGGESTED rather than leaving a gap.
        val all = entries(platform, licensingUi)
        // mapNotNull skips any id not found among the visible entries, including one absent from
        // ENTRIES altogether, so the result can hold fewer than three items, or none.
        return SUGGESTED.mapNotNull { id -> all.firstOrNull { it.id == id } }.take(3)
    }

    /**
     * Searches the raw table with no platform or licensing filter, so it can return an entry that
     * entries() would hide; returns null for an unknown id, and on a duplicate id the first in
     * ENTRIES order wins.
     */
    fun entry(id: String): SettingsEntry? = ENTRIES.firstOrNull { it.id == id }
}
