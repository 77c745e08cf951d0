package activity

/**
 * An activity as the lifecycle tracker saw it: its class name and its instance's hash.
 */
data class ActivityRecord(
    val name: String,
    val hash: Int,
)
