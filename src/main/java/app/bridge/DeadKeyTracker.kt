package app.bridge

/**
 * Held by HeapBridge beside its page cache; nothing is called on it, as dead pageview keys are
 * dropped through PageCache.removeKeys.
 */
internal class DeadKeyTracker
