package app.events

import services.DataStorePruneService

/**
 * Each call builds a new prune service from the same provider.
 */
class ProvidePruneServiceLambda(private val provider: DataStorePruneService.Provider) : () -> DataStorePruneService {
    /**
     * Not synchronized; concurrent invokes reach the provider's create together.
     */
    override fun invoke(): DataStorePruneService = provider.create()
}
