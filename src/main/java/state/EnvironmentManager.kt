package state

import com.google.protobuf.Timestamp
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import logging.Log2
import recording.Outcomes
import recording.State
import recording.UpdateResults
import services.InfoBuilder
import services.StateStoreService
import util.IdGenerator
import util.ProtoConverter
import util.sanitizeProperties

/**
 * The recording's state machine. Every change returns UpdateResults: a copy of the new state and
 * the outcomes that say what happened. Until startRecording the state is State.getDefault() and
 * nothing changes it. Each environment's state is saved through the StateStoreService as it
 * changes, so a later start for the environment keeps its user.
 *
 * Not thread safe: the tracker calls it under its lock.
 */
class EnvironmentManager(
    private val stateStoreService: StateStoreService,
    private val infoBuilder: InfoBuilder
) {
    /**
     * State.getDefault() also means "not recording", because isRecording compares against it. A
     * running recording's state must never equal it.
     */
    private var state: State = State.getDefault()

    fun getState(): State = state

    private fun isRecording() = state != State.getDefault()

    /**
     * Results carry state.copy() rather than the live state field.
     */
    private fun results(outcomes: Outcomes) = UpdateResults(state.copy(), outcomes)

    /**
     * A second start with the same environment and options is "already recording" and changes
     * nothing; another environment or other options stop the current recording and start anew.
     * The environment's stored state is loaded, or a new user made; its session is kept while it
     * has not expired. A stored application version unlike the current one is a version change.
     */
    fun startRecording(environmentId: String, options: Options, timestamp: Date): UpdateResults {
        // Both the environment id and the options must match. A match returns before anything is
        // loaded, saved or extended.
        if (isRecording() && state.environment.envId == environmentId && state.isClientProvidedOptions(options)) {
            Log2.info("Heap is already recording in environment $environmentId with these options.")
            return results(Outcomes(alreadyRecording = true))
        }
        // recordingStopped is true only when this start replaces a recording that was running.
        val outcomes = Outcomes(recordingStarted = true, recordingStopped = isRecording())
        // A stored environment keeps its user. Only a missing one gets a new user id.
        val environment = stateStoreService.load(environmentId)?.toBuilder()
            ?: EnvironmentState.newBuilder().setEnvId(environmentId).also { newUser(it, outcomes) }
        environment.startTime = timestamp.time
        val currentVersion = infoBuilder.applicationInfo
        // A first start has no stored version, so it is never a version change.
        if (environment.hasLastObservedVersion() && environment.lastObservedVersion != currentVersion) {
            outcomes.versionChanged = true
            outcomes.lastObservedVersion = environment.lastObservedVersion
        }
        environment.lastObservedVersion = currentVersion
        // extend and newSession read and write state.environment, so state must hold the loaded
        // environment before they run.
        state = State(environment.build(), options, options, environment.activeUnattributedPageview, true)
        // Keeps a live stored session and moves its expiry on, or replaces an expired one. Either
        // way the environment is saved.
        extend(true, timestamp, outcomes)
        // Resumed exactly when extend kept the stored session.
        outcomes.sessionResumed = !outcomes.sessionCreated
        return results(outcomes)
    }

    /**
     * An expired session is replaced by a new one; with extend, a live session's expiry moves on,
     * never back.
     */
    fun extendSession(extend: Boolean, at: Date): UpdateResults {
        val outcomes = Outcomes()
        // With extend false, a live session keeps its expiry but is still saved. An expired one is
        // still replaced.
        if (isRecording()) extend(extend, at, outcomes)
        return results(outcomes)
    }

    /**
     * The first identity is set on the user; a different one after it makes a new user and
     * session. An empty identity, like a repeated one, changes nothing.
     */
    fun identify(identity: String, timestamp: Date): UpdateResults {
        val outcomes = Outcomes()
        if (!isRecording() || identity.isEmpty() || (state.environment.hasIdentity() && state.environment.identity == identity)) {
            return results(outcomes)
        }
        val environment = state.environment.toBuilder()
        // Only a change of an existing identity makes a new user and session. A first identity
        // stays on the current user and session.
        if (environment.hasIdentity()) {
            newUser(environment, outcomes)
            newSession(environment, timestamp, outcomes)
        }
        // Set after newUser, which clears the identity.
        environment.identity = identity
        outcomes.identitySet = true
        save(environment.build())
        return results(outcomes)
    }

    /**
     * An identified user is replaced by a new one with no identity, in a new session.
     */
    fun resetIdentity(timestamp: Date): UpdateResults {
        val outcomes = Outcomes()
        // An anonymous user is kept, and no new session is made.
        if (!isRecording() || !state.environment.hasIdentity()) return results(outcomes)
        val environment = state.environment.toBuilder()
        newUser(environment, outcomes)
        newSession(environment, timestamp, outcomes)
        save(environment.build())
        return results(outcomes)
    }

    fun resetSession(timestamp: Date): UpdateResults {
        val outcomes = Outcomes()
        if (!isRecording()) return results(outcomes)
        val environment = state.environment.toBuilder()
        newSession(environment, timestamp, outcomes)
        save(environment.build())
        return results(outcomes)
    }

    fun addProperties(properties: Map<String, String>): UpdateResults {
        // Existing names are overwritten by the new values.
        if (isRecording()) save(state.environment.toBuilder().putAllProperties(properties).build())
        return results(Outcomes())
    }

    fun removeProperty(name: String): UpdateResults {
        if (isRecording()) save(state.environment.toBuilder().removeProperties(name).build())
        return results(Outcomes())
    }

    /**
     * While recording, a new pageview in the live (or a new) session becomes the last pageview.
     */
    fun trackPageview(
        sourceProperties: Map<String, Any>,
        properties: Map<String, Any>,
        title: String?,
        viewName: String?,
        url: String?,
        sourceName: String,
        timestamp: Date,
        pageviewId: String? = null
    ): UpdateResults {
        val outcomes = Outcomes()
        if (!isRecording()) return results(outcomes)
        // Runs first, so an expired session is replaced and this pageview falls in the new one.
        extend(true, timestamp, outcomes)
        // Overwrites the unattributed pageview that newSession may have just made last. The
        // pageview is kept in state only, not in the store.
        state.lastPageviewInfo = PageviewInfo.newBuilder()
            .setId(pageviewId ?: IdGenerator.generate())
            .setTime(ProtoConverter.toTimestamp(Timestamp.newBuilder(), timestamp))
            .setTitle(title ?: "")
            .setViewName(viewName ?: "")
            .setUrl(url ?: "")
            .putAllProperties(ProtoConverter.toPropertyMap(sanitizeProperties(properties)))
            .putAllSourceProperties(ProtoConverter.toPropertyMap(sanitizeProperties(sourceProperties)))
            .build()
        outcomes.sourcePageviewTracked = true
        Log2.debug("Pageview from $sourceName is the last pageview.")
        return results(outcomes)
    }

    /**
     * false stops recording; true changes nothing until the next start.
     */
    fun setEnabled(enabled: Boolean): UpdateResults {
        val outcomes = Outcomes()
        if (!enabled && isRecording()) {
            // Only the in-memory state is reset. The stored environment stays for the next start.
            state = State.getDefault()
            outcomes.recordingStopped = true
        }
        return results(outcomes)
    }

    /**
     * Takes the recording environment's state again from the store.
     */
    fun refreshEnvironment(): UpdateResults {
        // If nothing is stored, the current environment stays as it is.
        if (isRecording()) stateStoreService.load(state.environment.envId)?.let { state.environment = it }
        return results(Outcomes())
    }

    /**
     * Forgets the environment's stored state, so its next start makes a new user.
     */
    fun removeEnvironment(environmentId: String): UpdateResults {
        // The in-memory state is left as it is, even for the recording environment.
        stateStoreService.delete(environmentId)
        return results(Outcomes())
    }

    private fun extend(extend: Boolean, timestamp: Date, outcomes: Outcomes) {
        val environment = state.environment.toBuilder()
        // An expiry equal to the timestamp is still live. Only an earlier expiry starts a new
        // session.
        if (environment.sessionExpiry < timestamp.time) {
            newSession(environment, timestamp, outcomes)
        } else if (extend) {
            // maxOf stops an out-of-order timestamp from pulling the expiry back. E.g. expiry
            // 10:40 and activity at 10:05 gives 10:35, so 10:40 stays.
            environment.sessionExpiry = maxOf(environment.sessionExpiry, timestamp.time + SESSION_TIMEOUT_MILLIS)
        }
        // Saved even when nothing changed.
        save(environment.build())
    }

    private fun newUser(environment: EnvironmentState.Builder, outcomes: Outcomes) {
        environment.userId = IdGenerator.generate()
        // A new user starts anonymous.
        environment.clearIdentity()
        outcomes.userCreated = true
    }

    /**
     * The session comes with a new unattributed pageview, which is also the last pageview.
     */
    private fun newSession(environment: EnvironmentState.Builder, timestamp: Date, outcomes: Outcomes) {
        val time = ProtoConverter.toTimestamp(Timestamp.newBuilder(), timestamp)
        environment.activeSession = SessionInfo.newBuilder().setId(IdGenerator.generate()).setTime(time).build()
        environment.activeUnattributedPageview = PageviewInfo.newBuilder().setId(IdGenerator.generate()).setTime(time).build()
        // E.g. a session made at 10:00 expires at 10:30 unless activity extends it.
        environment.sessionExpiry = timestamp.time + SESSION_TIMEOUT_MILLIS
        state.lastPageviewInfo = environment.activeUnattributedPageview
        outcomes.sessionCreated = true
    }

    private fun save(environment: EnvironmentState) {
        state.environment = environment
        stateStoreService.save(environment)
    }

    companion object {
        /**
         * A session expires after this long without activity.
         */
        const val SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000L
    }
}
