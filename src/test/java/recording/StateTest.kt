/*
 * Checks three things on State and Outcomes: how State compares client options, its two levels of
 * reset, and which Outcomes flags count as a session change. Options compare by value, so a new
 * Options with the same look-back window matches and a default Options does not.
 */
package recording

import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StateTest {
    @Test
    fun resetsComparesOptionsAndTellsSessionChanges() {
        val custom = Options(pruningLookBackWindow = 3)
        val state = State(EnvironmentState.newBuilder().setEnvId("e").build(), custom, custom,
            PageviewInfo.newBuilder().setId("p").build(), true)
        assertTrue(state.isClientProvidedOptions(Options(pruningLookBackWindow = 3)))
        assertFalse(state.isClientProvidedOptions(Options()))

        // Only the environment and the last pageview go back to their default protos; both options
        // and the trailing flag stay.
        state.resetEnvironment()
        assertEquals(State(EnvironmentState.getDefaultInstance(), custom, custom,
            PageviewInfo.getDefaultInstance(), true), state)
        // A full reset matches State.getDefault() in every field.
        state.reset()
        assertEquals(State.getDefault(), state)

        // Only session creation, a version change or a tracked source pageview counts. The flags
        // in the last check do not count, even when all are set together.
        assertTrue(Outcomes(sessionCreated = true).hasSessionChange())
        assertTrue(Outcomes(versionChanged = true).hasSessionChange())
        assertTrue(Outcomes(sourcePageviewTracked = true).hasSessionChange())
        assertFalse(Outcomes(recordingStarted = true, identitySet = true, userCreated = true,
            sessionResumed = true).hasSessionChange())
    }
}
