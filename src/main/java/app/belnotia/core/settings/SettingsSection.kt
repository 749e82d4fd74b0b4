package app.belnotia.core.settings

/** One section of the settings page; [titled] tells whether it shows a title. */
class SettingsSection(val id: String, val label: String, val titled: Boolean)
