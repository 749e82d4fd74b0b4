package app.belnotia.core.playback

/** Etiquetas que describen la carga al usuario. */
enum class LoadWords { SEARCHING_PC, CONNECTING_PC, CONNECTING_SERVER, PREPARING, LOADING }
