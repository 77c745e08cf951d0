/*
 * Runs EnvironmentManager over state and info services backed by the test application and checks
 * the State and Outcomes each call returns. Before startRecording, every call leaves the default
 * state and empty outcomes. After that, the tests follow the user and session through restarts
 * with new options or another environment, through disabling and re-enabling, and through session
 * extension, identity and pageview tracking. All times are offsets from a fixed epoch T, and
 * TIMEOUT is the manager's own session timeout, so expected expiry times can be worked out
 * exactly.
 */
package state

import io.heap.core.Options
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import recording.Outcomes
import recording.State
import services.InfoBuilder
import services.StateStoreService

@RunWith(RobolectricTestRunner::class)
class EnvironmentManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The lambdas give each service the Robolectric application.
     */
    private val manager = EnvironmentManager(StateStoreService { app }, InfoBuilder { app })

    @Test
    fun nothingChangesBeforeStart() {
        val results = listOf(
            manager.extendSession(true, Date(T)),
            manager.identify("a", Date(T)),
            manager.resetSession(Date(T)),
            manager.addProperties(mapOf("a" to "b")),
            manager.trackPageview(emptyMap(), emptyMap(), "t", null, null, "s", Date(T)),
            manager.setEnabled(true)
        )
        results.forEach {
            assertEquals(State.getDefault(), it.current)
            assertEquals(Outcomes(), it.outcomes)
        }
    }

    @Test
    fun startsStopsAndRestarts() {
        val first = manager.startRecording(ENV, Options(), Date(T))
        assertTrue(first.outcomes.userCreated && first.outcomes.sessionCreated)
        val user = first.current.environment.userId
        // The same environment with equal options is reported as already recording.
        assertTrue(manager.startRecording(ENV, Options(), Date(T)).outcomes.alreadyRecording)

        // Other options stop and start again, keeping the stored user and its live session.
        val other = manager.startRecording(ENV, Options(uploadInterval = 1.0), Date(T + 1))
        assertEquals(Outcomes(recordingStarted = true, recordingStopped = true, sessionResumed = true), other.outcomes)
        assertEquals(first.current.environment.activeSession, other.current.environment.activeSession)

        // A different environment id gets its own new user.
        val elsewhere = manager.startRecording("env2", Options(), Date(T + 2))
        assertTrue(elsewhere.outcomes.userCreated)
        assertNotEquals(user, elsewhere.current.environment.userId)

        assertTrue(manager.setEnabled(false).outcomes.recordingStopped)
        // Re-enabling does not restart recording; the state stays default until startRecording is
        // called.
        assertEquals(State.getDefault(), manager.setEnabled(true).current)

        // Back after the session expired: the same user in a new session.
        val back = manager.startRecording(ENV, Options(), Date(T + TIMEOUT + 2))
        assertEquals(user, back.current.environment.userId)
        assertTrue(back.outcomes.sessionCreated && !back.outcomes.userCreated)
    }

    @Test
    fun sessionsAndIdentity() {
        manager.startRecording(ENV, Options(), Date(T))
        val session = manager.getState().environment.activeSession

        // With false the expiry stays at the value set at start, T + TIMEOUT. With true it moves
        // to the event time plus TIMEOUT, here T + 10 + TIMEOUT.
        assertEquals(T + TIMEOUT, manager.extendSession(false, Date(T + 10)).current.environment.sessionExpiry)
        assertEquals(T + 10 + TIMEOUT, manager.extendSession(true, Date(T + 10)).current.environment.sessionExpiry)
        // A back-dated event leaves the expiry where it is.
        assertEquals(T + 10 + TIMEOUT, manager.extendSession(true, Date(T + 5)).current.environment.sessionExpiry)
        // At T + 11 + TIMEOUT the expiry of T + 10 + TIMEOUT has passed, so even a false extension
        // creates a new session.
        val replaced = manager.extendSession(false, Date(T + 11 + TIMEOUT))
        assertTrue(replaced.outcomes.sessionCreated)
        assertNotEquals(session, replaced.current.environment.activeSession)

        // An empty identity changes nothing, so "a" is then the user's first identity.
        val user = manager.getState().environment.userId
        assertEquals(Outcomes(), manager.identify("", Date(T + 12 + TIMEOUT)).outcomes)
        val identified = manager.identify("a", Date(T + 12 + TIMEOUT))
        assertEquals(user, identified.current.environment.userId)
        assertEquals(Outcomes(identitySet = true), identified.outcomes)
        // Repeating the same identity is a no-op.
        assertEquals(Outcomes(), manager.identify("a", Date(T + 13 + TIMEOUT)).outcomes)

        // Tracking a pageview stores its title as the state's last pageview.
        val pageview = manager.trackPageview(emptyMap(), emptyMap(), "t", null, null, "s", Date(T + 14 + TIMEOUT))
        assertTrue(pageview.outcomes.sourcePageviewTracked)
        assertEquals("t", pageview.current.lastPageviewInfo.title)
    }

    private companion object {
        const val ENV = "env"
        /**
         * A fixed epoch in milliseconds keeps every expected time exact.
         */
        const val T = 1_700_000_000_000L
        const val TIMEOUT = EnvironmentManager.SESSION_TIMEOUT_MILLIS
    }
}
