/*
 * Enumerates the values that a Suggestion's places set can contain.
 */
package app.belnotia.core.settings

enum class SuggestPlace {
    HOME,
    AFTER_PLAYER,
    MOVIES,
    GUIDE,
    AFTER_DETAIL,
    KEYBOARD_CLOSED,
    REMINDER_SET,
    CHANNEL_NUMBER,
}
