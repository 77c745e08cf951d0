/*
 * Holds mutable recording state: environment, effective and client-provided options, last pageview
 * and a version-check flag. reset restores every field to its default in place, while
 * resetEnvironment restores only the environment and pageview.
 */
package recording

import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

/**
 * Class that contains monitored state for recording and identification.
 */
data class State(
        var environment: EnvironmentState,
        var options: Options,
        var clientProvidedOptions: Options,
        var lastPageviewInfo: PageviewInfo,
        var versionCheckPerformed: Boolean = false) {

    companion object {

        /**
         * This single instance is shared and mutable, since every field is a var; callers that
         * need an independent state take copy(), which is shallow.
         */
        private val defaultState: State = State(
                environment = EnvironmentState.getDefaultInstance(),
                options = Options(),
                clientProvidedOptions = Options(),
                lastPageviewInfo = PageviewInfo.getDefaultInstance(),
                versionCheckPerformed = false)

        /**
         * Returns the shared default state instance.
         */
        fun getDefault() = defaultState
    }

    fun reset() {
        resetEnvironment()
        options = Options()
        clientProvidedOptions = Options()
        versionCheckPerformed = false
    }

    fun resetEnvironment() {
        environment = EnvironmentState.getDefaultInstance()
        lastPageviewInfo = PageviewInfo.getDefaultInstance()
    }

    /**
     * Uses ==, so an equal Options matches even when it is not the same instance.
     */
    fun isClientProvidedOptions(options: Options) = options == clientProvidedOptions
}
