/*
 * Keeps a map of named sources, a default source and a set of runtime bridges, and brings each
 * newly added or removed entry in line with the current recording state. Membership changes happen
 * under a fair lock. The lifecycle callbacks (start or stop recording, session start, foreground
 * events) are then queued on the callback executor, so they run outside the lock and after the
 * call returns. When the state equals State.getDefault(), only membership changes and no callbacks
 * are made. Activity and foreground status are read on the calling thread before the task is
 * queued.
 */
package registry

import util.TaskExecutor
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import java.util.Collections
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.runBlocking
import logging.Log2
import recording.State
import app.lifecycle.ActivityTracker
import app.lifecycle.EnvironmentInfo

class SourceRegistry(private val callbackExecutor: TaskExecutor) {

    /**
     * Fair lock, so waiting threads acquire it in arrival order.
     */
    private val lock = ReentrantLock(true)

    /**
     * Keyed by source name, so a different source registered under an existing name replaces the
     * earlier entry.
     */
    val sources = mutableMapOf<String, Source>()

    var defaultSource: Source? = null
        private set

    val bridges: MutableSet<RuntimeBridge> =
        Collections.newSetFromMap(WeakHashMap<RuntimeBridge, Boolean>().toMutableMap())

    /**
     * A bridge already in the set returns early with no log and no callbacks; otherwise the
     * current recording state is replayed to it.
     */
    fun registerBridge(bridge: RuntimeBridge, timestamp: Date, currentState: State) {
        var added = false
        withLock { added = bridges.add(bridge) }
        if (!added) return
        Log2.info("Registered runtime bridge ${bridge.javaClass.name}")

        if (currentState == State.getDefault()) return

        val activity = ActivityTracker.currentActivity
        val foreground = EnvironmentInfo.isForeground

        launchInScope {
            bridge.onStartRecording(currentState.options)
            // Session start is sent only when the active session began after the given timestamp,
            // e.g. startTime 2000 ms with timestamp 1500 ms sends it, while equal values do not.
            if (currentState.environment.startTime > timestamp.time) {
                bridge.onSessionStart(currentState.environment.activeSession.id, timestamp, foreground)
            }
            if (foreground) bridge.onApplicationForegrounded(timestamp)
            if (activity != null) bridge.onActivityForegrounded(activity, timestamp)
        }
    }

    /**
     * A bridge not in the set returns silently; onStopRecording is queued only while the state
     * differs from the default.
     */
    fun unregisterBridge(bridge: RuntimeBridge, currentState: State) {
        var removed = false
        withLock { removed = bridges.remove(bridge) }
        if (!removed) return

        if (currentState == State.getDefault()) {
            Log2.info("Removed runtime bridge ${bridge.javaClass.name}")
            return
        }

        launchInScope { bridge.onStopRecording() }
        Log2.info("Removed runtime bridge ${bridge.javaClass.name}")
    }

    fun registerSource(source: Source, replaceDefault: Boolean, timestamp: Date, currentState: State) {
        var previousDefault: Source? = null
        var existing: Source? = null
        var duplicate = false
        withLock {
            existing = sources[source.name]
            // An equal source under the same name is ignored; a different one replaces it and is
            // stopped later.
            if (existing != null && existing == source) {
                Log2.info("Source ${source.name} is already registered. Ignoring duplicate registration.")
                duplicate = true
                return@withLock
            }
            sources[source.name] = source
            Log2.info("Source ${source.name} successfully registered.")

            // With replaceDefault false, the default is cleared only when it shares this name,
            // because its map entry was just overwritten.
            if (replaceDefault) {
                previousDefault = defaultSource
                defaultSource = source
            } else {
                // Only a default source with the same name is displaced by a non-default one.
                if (defaultSource?.name != source.name) return@withLock
                previousDefault = defaultSource
                defaultSource = null
            }
        }

        if (duplicate) return
        previousDefault?.let { old -> if (replaceDefault) Log2.info("Replaced default source ${old.name} with ${source.name}") else Log2.info("Removed default source ${old.name} when setting a new non-default source of the same name.") }

        if (currentState == State.getDefault()) return

        val activity = ActivityTracker.currentActivity
        val foreground = EnvironmentInfo.isForeground

        launchInScope {
            // The displaced source is stopped before the new one starts, in the same task, so the
            // two never overlap.
            existing?.onStopRecording()
            source.onStartRecording(currentState.options)
            if (currentState.environment.startTime > timestamp.time) {
                source.onSessionStart(currentState.environment.activeSession.id, timestamp, foreground)
            }
            if (foreground) source.onApplicationForegrounded(timestamp)
            if (activity != null) source.onActivityForegrounded(activity, timestamp)
        }
    }

    /**
     * Also clears a default with this name even if the map held no such entry; an unknown name
     * makes the queued task do nothing.
     */
    fun unregisterSource(name: String, currentState: State) {
        var removed: Source? = null
        withLock {
            removed = sources.remove(name)
            removed?.let { Log2.info("Removed source ${it.name}.") }
            if (defaultSource?.name == name) defaultSource = null
        }

        if (currentState == State.getDefault()) return

        launchInScope { removed?.onStopRecording() }
    }

    /**
     * The lock is released in finally even if the block throws.
     */
    fun withLock(block: () -> Unit) {
        lock.lock()
        try {
            block()
        } finally {
            lock.unlock()
        }
    }

    // Runs the block on the callback executor, blocking that thread until the block completes.
    fun launchInScope(block: suspend () -> Unit) {
        callbackExecutor.execute { runBlocking { block() } }
    }
}
