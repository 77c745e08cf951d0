/*
 * Keeps sessions, messages and user updates in three lists, each entry tagged with environment,
 * user, optional session and time in epoch milliseconds, plus a single environment update. Inserts
 * append, pending filters by environment, markSent removes by item id, and prune removes by time
 * cutoff. All list access runs inside @Synchronized methods, so the one store that DefaultProvider
 * hands out can serve the tracker, uploads and pruning at once.
 */
package services

import com.google.protobuf.Timestamp
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.proto.TrackProtos.UserUpdate
import java.util.Date
import transform.TransformContext
import util.IdGenerator
import util.ProtoConverter

/**
 * The data store, held in memory: each item is kept for its environment and user until it is
 * marked sent or pruned. Sessions are kept for pruning only; they are not uploaded.
 */
class InMemoryDataStore : DataStoreSdkOperations, DataStoreUploaderOperations, DataStorePruneService {
    /**
     * A null sessionId marks a user update, and prune treats it as belonging to any session of the
     * kept user.
     */
    private class Stored<T>(
        val environmentId: String,
        val userId: String,
        val sessionId: String?,
        val time: Long,
        val item: T
    )

    private val sessions = mutableListOf<Stored<SessionInfo>>()
    private val messages = mutableListOf<Stored<Message>>()
    private val userUpdates = mutableListOf<Stored<UserUpdate>>()
    /**
     * One value is shared by every environment: a second sendEnvironmentUpdate before an upload
     * replaces the first, and pending hands it to whichever environment is asked.
     */
    private var environmentUpdate: Long? = null

    @Synchronized
    override fun insertSession(
        environmentState: EnvironmentState,
        userId: String,
        sessionId: String,
        timestamp: Date,
        sessionInfo: SessionInfo,
        transformContext: TransformContext,
        noMetadataReceived: Boolean
    ) {
        sessions += Stored(environmentState.envId, userId, sessionId, timestamp.time, sessionInfo)
    }

    @Synchronized
    override fun insertMessage(
        environmentId: String,
        userId: String,
        sessionId: String,
        timestamp: Date,
        message: Message.Builder,
        transformContext: TransformContext
    ) {
        messages += Stored(environmentId, userId, sessionId, timestamp.time, message.build())
    }

    /**
     * With a null identity the update is still stored with its id, environment, user and time,
     * just with no identity set.
     */
    override fun sendIdentity(
        environmentId: String,
        userId: String,
        identity: String?,
        timestamp: Date,
        receivedMetadata: Boolean,
        sessionFromMetadata: Boolean
    ) = addUserUpdate(environmentId, userId, timestamp) { identity?.let { setIdentity(it) } }

    /**
     * Reset and property updates take the current time, not a time from the caller.
     */
    override fun sendIdentityReset(environmentId: String, userId: String, identity: String) =
        addUserUpdate(environmentId, userId, Date()) { setIdentity(identity).setIdentityReset(true) }

    override fun sendUserProperty(environmentId: String, userId: String, name: String, value: String) =
        addUserUpdate(environmentId, userId, Date()) { putProperties(name, value) }

    @Synchronized
    override fun sendEnvironmentUpdate(value: Long) {
        environmentUpdate = value
    }

    @Synchronized
    private fun addUserUpdate(environmentId: String, userId: String, timestamp: Date, fill: UserUpdate.Builder.() -> Unit) {
        val update = UserUpdate.newBuilder()
            .setId(IdGenerator.generate())
            .setEnvId(environmentId)
            .setUserId(userId)
            .setTime(ProtoConverter.toTimestamp(Timestamp.newBuilder(), timestamp))
            .apply(fill)
            .build()
        userUpdates += Stored(environmentId, userId, null, timestamp.time, update)
    }

    /**
     * Items come in insertion order, and the environment update is not filtered by environment.
     */
    @Synchronized
    override fun pending(environmentId: String) = DataStoreUploaderOperations.Pending(
        environmentId,
        messages.filter { it.environmentId == environmentId }.map { it.item },
        userUpdates.filter { it.environmentId == environmentId }.map { it.item },
        environmentUpdate
    )

    @Synchronized
    override fun markSent(pending: DataStoreUploaderOperations.Pending) {
        // Message and update ids share one set, and anything inserted after pending was read has
        // an id not in it, so it stays.
        val sent = (pending.messages.map { it.id } + pending.userUpdates.map { it.id }).toSet()
        messages.removeAll { it.environmentId == pending.environmentId && it.item.id in sent }
        userUpdates.removeAll { it.environmentId == pending.environmentId && it.item.id in sent }
        // Cleared only if unchanged since it was read: if 5 was sent but 7 was set meanwhile, 7
        // stays pending.
        if (pending.environmentUpdate != null && environmentUpdate == pending.environmentUpdate) {
            environmentUpdate = null
        }
    }

    @Synchronized
    override fun prune(
        environmentId: String,
        userId: String,
        sessionId: String,
        messageCutoff: Date,
        userCutoff: Date
    ): List<Pair<String, String>> {
        val usersBefore = users()
        // Kept whatever their age: the given user's items in the given environment whose session
        // is the given one or none, so that user's other sessions can still be pruned.
        val kept = { stored: Stored<*> ->
            stored.environmentId == environmentId && stored.userId == userId &&
                (stored.sessionId == null || stored.sessionId == sessionId)
        }
        // The comparison is strict, so an item stamped exactly at the cutoff stays.
        sessions.removeAll { it.time < messageCutoff.time && !kept(it) }
        messages.removeAll { it.time < messageCutoff.time && !kept(it) }
        userUpdates.removeAll { it.time < userCutoff.time && !kept(it) }
        val usersAfter = users()
        val environmentsLeft = usersAfter.map { it.first }.toSet()
        // Only users whose whole environment emptied count: with before {(A,u1),(A,u2),(B,u3)} and
        // after {(A,u1)}, environment A is left, so only (B,u3) is returned.
        return (usersBefore - usersAfter).filter { it.first !in environmentsLeft }
    }

    private fun users(): Set<Pair<String, String>> =
        (sessions + messages + userUpdates).map { it.environmentId to it.userId }.toSet()

    /**
     * Gives the same store as each of its three services, so what the tracker stores is what
     * uploads read and pruning drops.
     */
    class DefaultProvider :
        DataStoreSdkOperations.Provider,
        DataStoreUploaderOperations.Provider,
        DataStorePruneService.Provider {
        private val store = InMemoryDataStore()

        // Every create call returns the same instance held by this provider.
        override fun create(): InMemoryDataStore = store
    }
}
