/*
 * Checks the order in which PageviewResolver.resolvePageview chooses a pageview. The State has
 * active session s1, unattributed pageview "unattributed" and last pageview "last". A
 * SourceRegistry of FakeSources gets its active and reissued answers set one step at a time. Each
 * step adds a higher-ranked answer and changes the expected id. The registry and the sources are
 * shared through the whole test, so earlier registrations and assignments carry into later
 * assertions.
 */
package heap.pageview

import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pageview.Pageview
import pageview.PageviewProperties
import recording.State
import registry.FakeSource
import registry.SourceRegistry
import util.TaskExecutor

@RunWith(RobolectricTestRunner::class)
class PageviewResolverTest {
    private val session = SessionInfo.newBuilder().setId("s1").build()
    private val oldSession = SessionInfo.newBuilder().setId("s0").build()
    /**
     * The two Options arguments are defaults; only the session and the two pageview ids matter for
     * resolution here.
     */
    private val state = State(
        EnvironmentState.newBuilder().setActiveSession(session)
            .setActiveUnattributedPageview(info("unattributed")).build(),
        Options(), Options(), info("last"))
    private val registry = SourceRegistry(TaskExecutor())

    private fun info(id: String) = PageviewInfo.newBuilder().setId(id).build()

    /**
     * The library info is built only when a name is given, and the bridge is optional.
     */
    private fun pageview(session: SessionInfo, id: String, library: String? = null, bridge: RuntimeBridge? = null) =
        Pageview(session, info(id), library?.let { LibraryInfo.newBuilder().setName(it).build() }, bridge,
            PageviewProperties(), null)

    /**
     * Runs the suspend call in runBlocking and keeps only the id. The default source name "lib"
     * matches the first source registered below.
     */
    private fun resolve(pageview: Pageview?, sourceName: String? = "lib") =
        runBlocking { PageviewResolver.resolvePageview(state, registry, pageview, sourceName, Date()).id }

    @Test
    fun resolvesEachStepInOrder() {
        // The default instance gives the unattributed pageview, and a pageview in the current
        // session is returned itself. A pageview from the old session with no sources falls back
        // to "last".
        assertEquals("unattributed", resolve(Pageview.defaultInstance))
        assertEquals("current", resolve(pageview(session, "current")))
        val old = pageview(oldSession, "old", "lib")
        assertEquals("last", resolve(old))

        val source = FakeSource("lib")
        val fallback = FakeSource("fallback")
        registry.registerSource(source, false, Date(), State.getDefault())
        // "fallback" is registered with true, and it answers as the default source below.
        registry.registerSource(fallback, true, Date(), State.getDefault())
        // Registered sources with no answers still leave the result at "last".
        assertEquals("last", resolve(old))
        // The ranking, from lowest to highest, is: default source active, then named source
        // active, then named source reissue.
        fallback.active = pageview(session, "default active")
        assertEquals("default active", resolve(old))
        source.active = pageview(session, "named active")
        assertEquals("named active", resolve(old))
        source.reissued = pageview(session, "source reissue")
        assertEquals("source reissue", resolve(old))

        // A pageview with a bridge asks only the bridge, then the default source.
        val bridge = FakeSource("bridge")
        val bridged = pageview(oldSession, "old", "lib", bridge)
        // The bridge has no answer yet, so the default source's active pageview wins even though
        // "lib" has a reissue ready.
        assertEquals("default active", resolve(bridged))
        bridge.reissued = pageview(session, "bridge reissue")
        assertEquals("bridge reissue", resolve(bridged))

        // Answers from another session are not used.
        bridge.reissued = pageview(oldSession, "stale")
        source.reissued = pageview(oldSession, "stale")
        source.active = pageview(oldSession, "stale")
        // With every named and bridge answer moved to s0, both pageviews fall back to the default
        // source's active pageview, which is in s1.
        assertEquals("default active", resolve(old))
        assertEquals("default active", resolve(bridged))
    }
}
