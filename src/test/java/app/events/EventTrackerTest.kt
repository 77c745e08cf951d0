/*
 * Builds one EventTracker per test from default providers, a single in-memory store used for all
 * three store roles, and two single-thread executors. Each test drives the tracker directly with
 * fixed dates and reads back what the store holds for the test environment. Work is queued on the
 * executors, so tests call settle before reading stored data or fake-source logs. The two fake
 * sources append to one shared log, which shows the order in which each is told of changes.
 */
package app.events

import activity.ActivityRecord
import android.app.Application
import app.lifecycle.ActivityTracker
import collector.Collector
import app.lifecycle.EnvironmentInfo
import app.lifecycle.EnvironmentInfo.VisibilityState
import entitlements.EntitlementService
import integration.ContentsquareIntegrationProvider
import interaction.EventAction
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.TrackProtos.Message
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pageview.PageviewProperties
import pageview.SourceInfo
import registry.FakeSource
import services.DataUploaderService
import services.InMemoryDataStore
import services.InfoBuilder
import services.StateStoreService
import services.UploadCoordinatorService
import transform.TransformContext
import transform.TransformPipeline
import util.TaskExecutor

@RunWith(RobolectricTestRunner::class)
class EventTrackerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val callbacks = TaskExecutor()
    private val persistence = TaskExecutor()
    private val store = InMemoryDataStore.DefaultProvider()
    private val tracker = EventTracker(
        StateStoreService.DefaultProvider { app }, store, store, store, InfoBuilder.DefaultProvider { app },
        DataUploaderService.DefaultProvider(), UploadCoordinatorService.DefaultProvider(),
        TransformPipeline(), TransformPipeline(), ContentsquareIntegrationProvider(),
        callbacks, persistence, EntitlementService.DefaultProvider()
    )
    private val log = mutableListOf<String>()
    /**
     * Both fakes share one log, so entries from the source and the bridge interleave in the order
     * they were told.
     */
    private val source = FakeSource("s", log = log)
    private val bridge = FakeSource("b", log = log)

    @After
    fun stop() = tracker.setEnabled(false)

    // Runs until both executors have done what the others queued on them.
    private fun settle() = repeat(3) {
        // Three rounds cover chains where a block on one executor queues onto the other and back.
        // Each round waits up to 5 seconds per executor for a marker block, which runs only after
        // every block queued before it.
        for (executor in listOf(callbacks, persistence)) {
            val done = CountDownLatch(1)
            executor.execute { done.countDown() }
            assertTrue(done.await(5, TimeUnit.SECONDS))
        }
    }

    private fun pending() = store.create().pending(ENV)
    private fun events() = pending().messages.filter { it.hasEvent() }
    private fun start(at: Long = T, options: Options = Options()) = tracker.startRecording(ENV, options, Date(at))
    /**
     * Fails with an exception when no session is live at that time.
     */
    private fun sessionId(at: Long = T) = tracker.getSessionId(Date(at))!!

    @Test
    fun startRecording() {
        // The source is added and the bridge attached before the start, with the foreground and an
        // activity set, so the start has something to tell each of them.
        tracker.addSource(source, false, Date(0))
        tracker.attachBridge(bridge)
        EnvironmentInfo.updateState(VisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
        ActivityTracker.setCurrentActivity(ActivityRecord("Main", 1))
        val context = TransformContext("old", "u", "s0", Date(0))
        // This message belongs to another environment; after the start it is no longer pending
        // there.
        store.create().insertMessage("old", "u", "s0", Date(0), Message.newBuilder().setId("m0"), context)
        val collector = Collector().start()
        val options = Options(
            baseUri = collector.baseUri, uploadInterval = 2.5, pruningLookBackWindow = 3,
            initialSessionMetadata = mapOf("k" to "v"), environmentUpdateValue = 7
        )
        start(options = options)
        settle()

        val sid = sessionId()
        // Both hear of the start first, source before bridge. Then the source hears of the session
        // and the activity before the bridge does.
        assertEquals(listOf("s start", "b start", "s session $sid", "s Main", "b session $sid", "b Main"), log)
        // The start stores exactly one message, the new session's pageview.
        val first = pending().messages.single()
        assertTrue(first.hasPageview())
        assertEquals(sid, first.sessionInfo.id)
        assertTrue(store.create().pending("old").messages.isEmpty())
        assertEquals(7L, pending().environmentUpdate)
        // The interval of 2.5 seconds becomes 2500 ms.
        assertEquals(2500L, tracker.uploadCoordinatorService.uploadIntervalMillis)
        val applied = tracker.environmentManager.getState().options
        // The applied options differ from those passed: the look-back window of 3 reads back as 6,
        // and the initial session metadata reads back as the default.
        assertEquals(6, applied.pruningLookBackWindow)
        assertEquals(Options.defaultInitialSessionMetadata(), applied.initialSessionMetadata)

        // The same start again is "already recording": nothing is told or stored.
        start(T + 1, options)
        settle()
        assertEquals(6, log.size)
        assertEquals(1, pending().messages.size)
        assertEquals(sid, sessionId(T + 1))

        // The upload pass sends the environment's messages to the collector.
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds, in 50 ms steps, for the first upload.
        while (collector.received.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        collector.stop()
        // Only ENV appears among the uploaded messages, so the old environment's message was not
        // sent.
        assertEquals(listOf(ENV), collector.received.map { it.envId }.distinct())
    }

    @Test
    fun track() {
        tracker.track("early", emptyMap(), Date(T), null, null)
        start()
        tracker.identify("ann", Date(T))
        tracker.addProperties(mapOf("p" to 1))
        val pageview = tracker.trackPageview(PageviewProperties(title = "Home"), Date(T + 1), null, null, null)!!
        tracker.track("", emptyMap(), Date(T + 2), null, null)
        // 513 emoji, each a surrogate pair, make 1026 UTF-16 chars. Like the empty name, this
        // gives no event, so only buy is stored.
        tracker.track("\uD83D\uDE00".repeat(513), emptyMap(), Date(T + 2), null, null)
        val library = LibraryInfo.newBuilder().setName("lib").build()
        // The list value is dropped and the number is kept as text, so n is the only custom
        // property, with the value 2.
        tracker.track("buy", mapOf("n" to 2, "bad" to listOf(1)), Date(T + 3), SourceInfo("lib", library), null)
        settle()

        val message = events().single()
        assertEquals("buy", message.event.custom.name)
        assertEquals(ENV, message.envId)
        assertEquals(tracker.getUserId(), message.userId)
        assertEquals("ann", message.identity)
        assertEquals(sessionId(T + 3), message.sessionInfo.id)
        // Property p, added as the number 1, rides on the event as the string 1.
        assertEquals("1", message.propertiesMap["p"]!!.stringValue)
        assertEquals(setOf("n"), message.event.custom.propertiesMap.keys)
        assertEquals("2", message.event.custom.propertiesMap["n"]!!.stringValue)
        // The event carries the pageview tracked just before it and the library from the source
        // info it was given.
        assertEquals(pageview.pageviewInfo, message.pageviewInfo)
        assertEquals(library, message.sourceLibrary)
    }

    @Test
    fun identifyAndResetIdentity() {
        start()
        val first = tracker.getUserId()!!
        tracker.identify("a", Date(T))
        // The first identify keeps the first user, while identifying as b after a moves to a new
        // user id.
        tracker.identify("b", Date(T + 1))
        val second = tracker.getUserId()!!
        assertNotEquals(first, second)
        assertEquals("b", tracker.getIdentity())
        tracker.resetIdentity(Date(T + 2))
        val third = tracker.getUserId()!!
        assertNotEquals(second, third)
        assertNull(tracker.getIdentity())
        settle()

        // Five updates arrive in order: the start's reset of the first user with no identity, a on
        // the first user, b on the new second user, the reset of b on the second user, and a bare
        // reset on the third user.
        val updates = pending().userUpdates.map { Triple(it.userId, it.identity, it.identityReset) }
        assertEquals(
            listOf(
                Triple(first, "", true), Triple(first, "a", false),
                Triple(second, "b", false), Triple(second, "b", true), Triple(third, "", true)
            ),
            updates
        )
    }

    @Test
    fun sessionExpiry() {
        start()
        val first = sessionId()
        // At 31 minutes after T, getSessionId finds no live session, while fetchSessionId makes a
        // new session and returns its id.
        val later = T + 31 * 60 * 1000L
        assertNull(tracker.getSessionId(Date(later)))
        val fetched = tracker.fetchSessionId(Date(later))!!
        assertNotEquals(first, fetched)
        assertEquals(fetched, sessionId(later))
        // resetSession starts yet another session even though the fetched one is still live.
        tracker.resetSession(Date(later + 1))
        val reset = sessionId(later + 1)
        assertNotEquals(fetched, reset)
        settle()
        // Each of the three sessions stores one message, in the order the sessions began.
        assertEquals(listOf(first, fetched, reset), pending().messages.map { it.sessionInfo.id })
    }

    @Test
    fun properties() {
        start()
        // Event properties are stored as text, so true becomes the string true.
        tracker.addProperties(mapOf("a" to "1", "b" to true))
        tracker.track("e1", emptyMap(), Date(T), null, null)
        tracker.removeProperty("a")
        tracker.track("e2", emptyMap(), Date(T), null, null)
        tracker.setUserProperties(mapOf("x" to 1, "y" to "z"))
        settle()

        val (e1, e2) = events()
        assertEquals(mapOf("a" to "1", "b" to "true"), e1.propertiesMap.mapValues { it.value.stringValue })
        assertEquals(mapOf("b" to "true"), e2.propertiesMap.mapValues { it.value.stringValue })
        // Updates with no properties, such as the start's, are filtered out. The rest show each
        // property in its own update, with 1 turned into the string 1.
        val userProperties = pending().userUpdates.filter { it.propertiesCount > 0 }
        assertEquals(listOf(mapOf("x" to "1"), mapOf("y" to "z")), userProperties.map { it.propertiesMap })
    }

    @Test
    fun trackPageview() {
        val properties = PageviewProperties(title = "Home", properties = mapOf("k" to "v"))
        // Before a start no pageview is made, and null is returned.
        assertNull(tracker.trackPageview(properties, Date(T), null, null, null))
        start()
        val library = LibraryInfo.newBuilder().setName("lib").build()
        val pageview = tracker.trackPageview(properties, Date(T + 1), SourceInfo("lib", library), null, null)!!
        assertEquals(sessionId(T + 1), pageview.sessionInfo.id)
        settle()

        // The stored pageview message shares its id with the returned pageview info.
        val message = pending().messages.single { it.id == pageview.pageviewInfo.id }
        assertTrue(message.hasPageview())
        assertEquals("Home", message.pageviewInfo.title)
        assertEquals("v", message.pageviewInfo.propertiesMap["k"]!!.stringValue)
        assertEquals(library, message.sourceLibrary)
    }

    @Test
    fun trackInteraction() {
        start()
        tracker.trackInteraction(
            EventAction("click"), "onTap", listOf("button"), "lib", Date(T + 1), null, null, null, mapOf("k" to "v")
        )
        settle()

        val message = events().single()
        val interaction = message.event.interaction
        assertEquals("click", interaction.kind)
        assertEquals("onTap", interaction.callbackName)
        assertEquals(listOf("button"), interaction.nodesList)
        assertEquals("lib", interaction.sourceName)
        assertEquals("v", interaction.sourcePropertiesMap["k"]!!.stringValue)
        assertEquals(sessionId(T + 1), message.sessionInfo.id)
        // The interaction carries the pageview of the first stored message, the one made by the
        // start.
        assertEquals(pending().messages.first().pageviewInfo, message.pageviewInfo)
    }

    @Test
    fun visibilityActivityAndSetEnabled() {
        EnvironmentInfo.updateState(VisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
        start()
        tracker.addSource(source, false, Date(T))
        tracker.attachBridge(bridge)
        settle()
        // Clearing after settle leaves only the notices caused by the steps below.
        log.clear()

        EnvironmentInfo.updateState(VisibilityState.VISIBILITY_STATE_APP_BACKGROUND)
        EnvironmentInfo.updateState(VisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
        ActivityTracker.setCurrentActivity(ActivityRecord("Second", 2))
        settle()
        // Each change is passed to the source and then to the bridge before the next change is
        // passed on.
        assertEquals(
            listOf("s background", "b background", "s foreground", "b foreground", "s Second", "b Second"),
            log
        )

        log.clear()
        tracker.setEnabled(false)
        EnvironmentInfo.updateState(VisibilityState.VISIBILITY_STATE_APP_BACKGROUND)
        settle()
        // Disabling tells both fakes of the stop; the later background change is not passed to
        // either of them.
        assertEquals(listOf("s stop", "b stop"), log)
        assertNull(tracker.getEnvironmentId())
    }

    @Test
    fun versionChange() {
        start()
        val user = tracker.getUserId()
        tracker.setEnabled(false)
        // The saved state is rewritten with an older last observed version, so the next start sees
        // a version change.
        val stored = tracker.stateStoreService.load(ENV)!!
        val old = ApplicationInfo.newBuilder().setVersionString("0.9").build()
        tracker.stateStoreService.save(stored.toBuilder().setLastObservedVersion(old).build())
        tracker.addSource(source, false, Date(T))
        tracker.attachBridge(bridge)
        EnvironmentInfo.updateState(VisibilityState.VISIBILITY_STATE_APP_FOREGROUND)
        ActivityTracker.setCurrentActivity(ActivityRecord("Main", 1))
        start(T + 1)
        settle()

        // The session lives on, so each is told of the foreground and not of a session start.
        assertEquals(listOf("s start", "s foreground", "s Main", "b start", "b foreground", "b Main"), log)

        assertEquals(user, tracker.getUserId())
        // The version change is the only event. It names the old version as previous and the app's
        // current info as current.
        val change = events().single().event.versionChange
        assertEquals(old, change.previousVersion)
        assertEquals(tracker.infoBuilder.applicationInfo, change.currentVersion)
    }

    private companion object {
        const val ENV = "env"
        const val T = 1_700_000_000_000L
    }
}
