package app.bridge

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Guards the page cache's entries; [withLock] runs a block under the lock and returns its value.
 */
internal class LockGuard {
    private val lock = ReentrantLock()

    /**
     * The lock is reentrant, so a block may call withLock again on the same thread.
     */
    fun <T> withLock(block: () -> T): T = lock.withLock(block)
}
