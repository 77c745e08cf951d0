package app.events

import services.StateStoreService

class ProvideStateLambda(private val provider: StateStoreService.Provider) :
    () -> StateStoreService {
    /**
     * Calls create on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.create()
}
