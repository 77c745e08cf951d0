package app.events

import services.DataStorePruneService

/**
 * Each call builds a new storage source from the same builder.
 */
class StorageSourceGetter(private val storageBuilder: DataStorePruneService.Provider) : () -> DataStorePruneService {
    override fun invoke(): DataStorePruneService = storageBuilder.create()
}
