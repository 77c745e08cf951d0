package app.events

import storage.StorageSource

/**
 * Each call builds a new storage source from the same builder.
 */
class StorageSourceGetter(private val storageBuilder: StorageSource.Builder) : () -> StorageSource {
    override fun invoke(): StorageSource = storageBuilder.build()
}
