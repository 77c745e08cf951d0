package app.events

import storage.TrackerSource

/**
 * Each call builds a new source from the same builder.
 */
class EventSourceGetter(private val sourceBuilder: TrackerSource.Builder) : () -> TrackerSource {
    override fun invoke(): TrackerSource = sourceBuilder.build()
}
