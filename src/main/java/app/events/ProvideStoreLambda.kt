package app.events

import services.DataStoreSdkOperations

class ProvideStoreLambda(private val provider: DataStoreSdkOperations.Provider) :
    () -> DataStoreSdkOperations {
    /**
     * Calls create on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.create()
}
