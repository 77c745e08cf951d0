package app.events

import datastore.EnvironmentSender

class ProvideStoreLambda(private val provider: EnvironmentSender.Provider) :
    () -> EnvironmentSender {
    /**
     * Calls provide on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.provide()
}
