package app.events

import services.InfoBuilder

/**
 * Each call builds a new source from the same builder.
 */
class EventSourceGetter(private val sourceBuilder: InfoBuilder.Provider) : () -> InfoBuilder {
    override fun invoke(): InfoBuilder = sourceBuilder.create()
}
