package app.events

import services.InfoBuilder

/**
 * Each call builds a new info builder from the same provider.
 */
class ProvideInfoBuilderLambda(private val provider: InfoBuilder.Provider) : () -> InfoBuilder {
    /**
     * Not synchronized; concurrent invokes reach the provider's create together.
     */
    override fun invoke(): InfoBuilder = provider.create()
}
