/*
 * Exercises pruning and sent-tracking in InMemoryDataStore. Pruning keeps the named current
 * session and messages newer than the cut-off, and returns environment-user pairs. Marking a
 * pending snapshot as sent removes only what that snapshot held, so anything written after it
 * survives.
 */
package services

import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import transform.TransformContext

class InMemoryDataStoreTest {
    private val store = InMemoryDataStore()

    /**
     * Each message gets its own TransformContext built from the same environment, user, session
     * and time.
     */
    private fun message(env: String, user: String, session: String, time: Long, id: String) {
        val context = TransformContext(env, user, session, Date(time))
        store.insertMessage(env, user, session, Date(time), Message.newBuilder().setId(id), context)
    }

    @Test
    fun pruneKeepsTheGivenSessionAndReportsEmptiedEnvironments() {
        message("a", "u1", "s1", 0, "old")
        message("a", "u1", "s2", 0, "kept")
        message("a", "u1", "s3", 100, "new")
        message("b", "u2", "s4", 0, "gone")
        message("c", "u3", "s5", 0, "gone too")
        message("c", "u4", "s6", 100, "stays")
        val context = TransformContext("b", "u2", "s4", Date(0))
        // b/u2 is the only pair that also has a stored session, and it is the only pair reported.
        // c/u3 also loses its message but is not listed.
        store.insertSession(EnvironmentState.newBuilder().setEnvId("b").build(), "u2", "s4", Date(0), SessionInfo.getDefaultInstance(), context, true)

        // The cut-off is 50: messages at time 0 in other sessions go, messages at time 100 stay,
        // and s2 is kept even though it is old.
        val emptied = store.prune("a", "u1", "s2", Date(50), Date(50))

        assertEquals(listOf("b" to "u2"), emptied)
        assertEquals(listOf("kept", "new"), store.pending("a").messages.map { it.id })
        assertEquals(listOf("stays"), store.pending("c").messages.map { it.id })
    }

    @Test
    fun markSentDropsOnlyWhatWasSent() {
        message("a", "u", "s", 0, "m1")
        store.sendUserProperty("a", "u", "k", "v")
        store.sendEnvironmentUpdate(7)
        val pending = store.pending("a")
        // Written after the snapshot was taken, so it is not in it.
        message("a", "u", "s", 1, "m2")
        store.sendEnvironmentUpdate(8)

        store.markSent(pending)

        val left = store.pending("a")
        assertEquals(listOf("m2"), left.messages.map { it.id })
        assertEquals(0, left.userUpdates.size)
        // The environment update was replaced by 8 after the snapshot took 7, so the newer value
        // survives markSent.
        assertEquals(8L, left.environmentUpdate)
    }
}
