package app.belnotia.core.settings

/** Plataformas en las que se ofrecen las entradas del buscador. */
enum class SettingsPlatform { ANDROID, WEBOS }
