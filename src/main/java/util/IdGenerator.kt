package util

import java.util.UUID

/**
 * Makes the ids of new users, sessions, pageviews and messages.
 */
object IdGenerator {
    /**
     * A new random id, unique for every call.
     */
    fun generate(): String = UUID.randomUUID().toString()
}
