package callbacks

/**
 * Callbacks the tracker offers its host; there are none of its own yet.
 */
interface Callbacks
