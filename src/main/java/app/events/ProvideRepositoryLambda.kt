package app.events

import datastore.Repository

class ProvideRepositoryLambda(private val provider: Repository.Provider) :
    () -> Repository {
    /**
     * Calls provide on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.provide()
}
