package app.events

import entitlements.EntitlementService

/**
 * Creation waits until invoke; nothing here guards against concurrent invokes.
 */
class ProvideEntitlementLambda(private val provider: EntitlementService.Provider) :
    () -> EntitlementService {
    /**
     * Calls create on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.create()
}
