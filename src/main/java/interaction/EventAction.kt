package interaction

/**
 * The kind of an interaction, such as "click" or "touch".
 */
data class EventAction(val kind: String)
