/*
 * Keeps a size-bounded map of pageviews by key, stamping each entry with its last access time.
 * Stores, reads and scans run inside lock.withLock. When a put pushes the size past maxSize, the
 * entries with the oldest stamps are removed in one batch, and their keys are returned to the
 * caller.
 */
package app.bridge

import java.util.Date
import pageview.Pageview

internal class PageCache(
    val maxSize: Int = 100,
    val evictBatch: Int = 20,
) {
    private val entries = mutableMapOf<String, Pair<Pageview, Date>>()
    private val lock = LockGuard()

    fun putAndEvict(pageview: Pageview, pageviewKey: String): List<String> = lock.withLock {
        entries[pageviewKey] = Pair(pageview, Date())
        // With maxSize 100 and evictBatch 20, the 101st entry triggers removal of the 20 oldest,
        // leaving 81.
        if (entries.size <= maxSize) {
            emptyList()
        } else {
            // Drop the entries that were touched least recently.
            entries.map { it.key to it.value.second }
                .sortedWith { t, t2 -> compareValues(t.second, t2.second) }
                .take(evictBatch)
                .map { it.first }
                .also { it.forEach(entries::remove) }
        }
    }

    operator fun get(pageviewKey: String): Pageview? = lock.withLock {
        // Re-stamping on a read keeps recently read pages out of the next eviction batch.
        entries[pageviewKey]?.first?.also { entries[pageviewKey] = Pair(it, Date()) }
    }

    fun findKey(pageview: Pageview): String? = lock.withLock {
        // Linear scan by equality that returns the first matching key in the map's iteration
        // order.
        entries
            .map { it.value.first to it.key }
            .firstOrNull { it.first == pageview }
            ?.second
    }

    fun removeKeys(deadKeys: List<String>): List<String> = lock.withLock {
        // Keys that are absent are skipped, and the input list is returned unchanged.
        deadKeys.forEach(entries::remove)
        deadKeys
    }
}
