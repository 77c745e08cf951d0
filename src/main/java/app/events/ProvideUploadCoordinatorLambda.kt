package app.events

import services.UploadCoordinatorService

/**
 * Creation waits until invoke; nothing here guards against concurrent invokes.
 */
class ProvideUploadCoordinatorLambda(private val provider: UploadCoordinatorService.Provider) :
    () -> UploadCoordinatorService {
    /**
     * Calls create on every invoke; nothing is cached here.
     */
    override fun invoke() = provider.create()
}
