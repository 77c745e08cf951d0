package app.events

import session.SessionManager

class ProvideSessionLambda(private val provider: SessionManager.Provider) :
    () -> SessionManager {
    /**
     * Calls provide on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.provide()
}
