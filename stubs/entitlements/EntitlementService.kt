// Stand-in for the entitlement backend, which grants an environment its entitlements. The backend
// isn't here, so no environment is entitled to anything.
package entitlements

import features.Entitlement

class EntitlementService {
    fun isEntitled(environmentId: String, entitlement: Entitlement): Boolean = false

    interface Provider {
        fun create(): EntitlementService
    }

    class DefaultProvider : Provider {
        override fun create() = EntitlementService()
    }
}
