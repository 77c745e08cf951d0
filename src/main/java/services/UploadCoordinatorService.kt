package services

import state.EnvironmentManager

/**
 * Runs the uploads of the recording environment. For now it keeps the upload interval and the
 * environment it was started for; the timed and scheduled upload passes come with the uploads
 * (issue 8).
 */
class UploadCoordinatorService {
    /**
     * Milliseconds between upload passes.
     */
    @Volatile
    var uploadIntervalMillis = 0L
        private set

    /**
     * The environment whose data is uploaded, or null before the first start.
     */
    @Volatile
    var environmentId: String? = null
        private set

    fun setUploadInterval(intervalMillis: Long) {
        uploadIntervalMillis = intervalMillis
    }

    fun start(
        environmentId: String,
        dataUploaderService: DataUploaderService,
        dataStoreUploaderOperations: DataStoreUploaderOperations,
        environmentManager: EnvironmentManager
    ) {
        this.environmentId = environmentId
    }

    /**
     * Asks for an upload pass after the delay, in milliseconds.
     */
    fun schedule(delayMillis: Double) = Unit

    interface Provider {
        fun create(): UploadCoordinatorService
    }

    class DefaultProvider : Provider {
        override fun create() = UploadCoordinatorService()
    }
}
