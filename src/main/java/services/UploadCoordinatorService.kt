package services

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import logging.Log2
import state.EnvironmentManager

/**
 * Runs the uploads of the recording environment: every upload interval, and when schedule asks,
 * an upload pass sends what the data store holds for the environment and marks what the server
 * accepted as sent. What failed stays pending for the next pass.
 */
class UploadCoordinatorService {
    /**
     * One daemon thread, so passes never overlap and the thread does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "UploadCoordinator").apply { isDaemon = true }
    }

    @Volatile
    private var uploadPass: (() -> Unit)? = null

    /**
     * Touched only inside start, under its lock.
     */
    private var timer: ScheduledFuture<*>? = null

    /**
     * Milliseconds between upload passes.
     */
    @Volatile
    var uploadIntervalMillis = 0L
        private set

    /**
     * Read only by start, so a running timer keeps its old interval until the next start.
     */
    fun setUploadInterval(intervalMillis: Long) {
        uploadIntervalMillis = intervalMillis
    }

    /**
     * Starts the timed upload passes for the environment, in place of those of an earlier start.
     */
    @Synchronized
    fun start(
        environmentId: String,
        dataUploaderService: DataUploaderService,
        dataStoreUploaderOperations: DataStoreUploaderOperations,
        environmentManager: EnvironmentManager
    ) {
        // Catches everything, because an exception escaping a fixed-delay task would stop all
        // later runs.
        val pass = {
            try {
                val pending = dataStoreUploaderOperations.pending(environmentId)
                // An empty pending set makes no requests.
                if (pending.messages.isNotEmpty() || pending.userUpdates.isNotEmpty() || pending.environmentUpdate != null) {
                    dataStoreUploaderOperations.markSent(dataUploaderService.upload(pending))
                }
            } catch (error: Exception) {
                Log2.debug("Upload pass failed.", throwable = error)
            }
        }
        uploadPass = pass
        // cancel(false) lets a pass that is already running finish.
        timer?.cancel(false)
        // Zero or less starts no timed passes, but schedule still works.
        if (uploadIntervalMillis > 0) {
            timer = executor.scheduleWithFixedDelay(pass, uploadIntervalMillis, uploadIntervalMillis, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Asks for an upload pass after the delay, in milliseconds; nothing happens before the first
     * start.
     */
    fun schedule(delayMillis: Double) {
        val pass = uploadPass ?: return
        // A fraction of a millisecond is dropped: 1500.9 waits 1500 ms.
        executor.schedule(pass, delayMillis.toLong(), TimeUnit.MILLISECONDS)
    }

    interface Provider {
        fun create(): UploadCoordinatorService
    }

    class DefaultProvider : Provider {
        override fun create() = UploadCoordinatorService()
    }
}
