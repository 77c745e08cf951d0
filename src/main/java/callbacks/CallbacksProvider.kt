package callbacks

/**
 * Hands out the tracker's callbacks.
 */
interface CallbacksProvider {
    /**
     * Callbacks declares no members, so any object implementing it will do.
     */
    fun getCallbacks(): Callbacks
}
