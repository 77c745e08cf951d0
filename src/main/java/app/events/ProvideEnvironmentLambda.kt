package app.events

import datastore.EnvironmentManager

class ProvideEnvironmentLambda(private val provider: EnvironmentManager.Provider) :
    () -> EnvironmentManager {
    /**
     * Calls provide on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.provide()
}
