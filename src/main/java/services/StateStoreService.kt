package services

import android.content.Context
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.io.File

/**
 * Keeps each environment's state in a file of its own under the app's files directory, so a later
 * start for the environment finds its user again.
 *
 * @param context Gives the app's context when the store is first used.
 */
class StateStoreService(private val context: () -> Context) {
    /**
     * Lazy, so the context is first read on first use. mkdirs leaves an existing directory as it
     * is.
     */
    private val directory by lazy { File(context().filesDir, "heap-environments").apply { mkdirs() } }

    /**
     * One file per environment id, so the id must be usable as a file name.
     */
    private fun file(environmentId: String) = File(directory, "$environmentId.pb")

    /**
     * The stored state of the environment, or null when none is stored.
     */
    @Synchronized
    fun load(environmentId: String): EnvironmentState? =
        file(environmentId).takeIf { it.exists() }?.let { EnvironmentState.parseFrom(it.readBytes()) }

    /**
     * Locking is per instance, so two instances over the same directory do not exclude each other.
     */
    @Synchronized
    fun save(environment: EnvironmentState) {
        // Replaces the whole file.
        file(environment.envId).writeBytes(environment.toByteArray())
    }

    @Synchronized
    fun delete(environmentId: String) {
        // A missing file is not an error here.
        file(environmentId).delete()
    }

    interface Provider {
        fun create(): StateStoreService
    }

    class DefaultProvider(private val context: () -> Context) : Provider {
        override fun create() = StateStoreService(context)
    }
}
