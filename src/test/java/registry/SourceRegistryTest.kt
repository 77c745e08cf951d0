/*
 * Drives SourceRegistry against a recording state and checks, through a shared log, what each
 * source or bridge is replayed when it registers and told when it is removed. Registration runs on
 * the test thread, while the expected callbacks appear only after the executor is drained, so each
 * test drains it before reading the log. setScene sets the global visibility and current activity
 * first, because the replayed foreground and activity events depend on them.
 */
package registry

import activity.ActivityRecord
import app.lifecycle.ActivityTracker
import app.lifecycle.EnvironmentInfo
import app.lifecycle.EnvironmentInfo.VisibilityState
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import recording.State
import util.TaskExecutor

@RunWith(RobolectricTestRunner::class)
class SourceRegistryTest {
    private val executor = TaskExecutor()
    private val registry = SourceRegistry(executor)
    private val log = mutableListOf<String>()

    // Recording since time 2000, in session s1.
    private val recording = State(
        EnvironmentState.newBuilder().setStartTime(2000)
            .setActiveSession(SessionInfo.newBuilder().setId("s1")).build(),
        Options(), Options(), PageviewInfo.getDefaultInstance())

    /**
     * Queues a marker task on the executor and waits up to five seconds for it to run before the
     * log is read.
     */
    private fun drain() {
        val done = CountDownLatch(1)
        executor.execute { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    private fun setScene(state: VisibilityState) {
        EnvironmentInfo.updateState(state)
        ActivityTracker.setCurrentActivity(ActivityRecord("Main", 1))
    }

    @Test
    fun replaysTheRecordingToWhatRegistersWhileRecording() {
        setScene(VisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
        val bridge = FakeSource("bridge", log = log)
        registry.registerBridge(bridge, Date(1000), recording)
        // Registering the same bridge twice adds nothing: the expected log holds one start for it.
        registry.registerBridge(bridge, Date(1000), recording)
        // Registered after the environment started: no session start.
        registry.registerSource(FakeSource("late", log = log), false, Date(3000), recording)
        // Removing the bridge while recording puts its "stop" at the end of the log.
        registry.unregisterBridge(bridge, recording)
        drain()
        // The bridge registered at time 1000, before the environment's start at 2000, so it also
        // gets the session s1 start; the late source registered at 3000 does not.
        assertEquals(listOf("bridge start", "bridge session s1", "bridge foreground", "bridge Main",
            "late start", "late foreground", "late Main", "bridge stop"), log)
    }

    @Test
    fun replacesDuplicatesAndDefaultSources() {
        // The app is in the background, so no foreground events appear in the expected log.
        setScene(VisibilityState.VISIBILITY_STATE_APP_BACKGROUND)
        val quiet = FakeSource("a", log = log)
        // Registered against the default, non-recording state, "a" logs nothing at all.
        registry.registerSource(quiet, true, Date(), State.getDefault())
        assertSame(quiet, registry.defaultSource)

        val first = FakeSource("x", "x1", log)
        registry.registerSource(first, false, Date(3000), recording)
        // Registering the same instance again does not restart it: x1 logs a single start.
        registry.registerSource(first, false, Date(3000), recording)
        val second = FakeSource("x", "x2", log)
        // A new source under an existing name replaces the old one, which is stopped before the
        // new one starts.
        registry.registerSource(second, true, Date(3000), recording)
        assertSame(second, registry.defaultSource)
        // A non-default source under the default's name takes away the default.
        registry.registerSource(FakeSource("x", "x3", log), false, Date(3000), recording)
        assertNull(registry.defaultSource)
        // Removal by name stops x3, and "a" is left as the only registered source.
        registry.unregisterSource("x", recording)
        drain()
        assertEquals(listOf("x1 start", "x1 Main", "x1 stop", "x2 start", "x2 Main", "x2 stop",
            "x3 start", "x3 Main", "x3 stop"), log)
        assertEquals(setOf("a"), registry.sources.keys)
    }
}
