package app.events

import datastore.StateStore

class ProvideStateLambda(private val provider: StateStore.Provider) :
    () -> StateStore {
    /**
     * Calls provide on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.provide()
}
