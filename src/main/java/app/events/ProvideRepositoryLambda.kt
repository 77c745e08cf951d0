package app.events

import services.DataStoreUploaderOperations

class ProvideRepositoryLambda(private val provider: DataStoreUploaderOperations.Provider) :
    () -> DataStoreUploaderOperations {
    /**
     * Calls create on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.create()
}
