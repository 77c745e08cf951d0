package util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the blocks it is given one after another, in the order given, on its own thread.
 */
class TaskExecutor {
    /**
     * A daemon thread never keeps the JVM from exiting, so tasks still queued at exit may not run.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "TaskExecutor").apply { isDaemon = true }
    }

    fun execute(block: () -> Unit) {
        executor.execute(block)
    }
}
