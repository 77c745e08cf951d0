/*
 * Tests several Google client pieces. ServiceSupervisor shares one binding per ConnectionKey,
 * releases it after a delay and times out binds that get no answer. AvailabilityCache reuses codes
 * per version, ResultCallbackAdapter completes a TaskCompletionSource, and ClientSettings comes
 * from its builder. ConnectionDetails, SignInRequest and ParcelableResult make parcel round trips.
 * Timed behaviour is driven by advancing Robolectric's main looper by the supervisor's own
 * unbindDelay and bindTimeout. setUp clears the ServiceConnector singleton before each test, so
 * each test starts with a new supervisor and an empty record map.
 */
package gms.client

import android.accounts.Account
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.a_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import r9.GoogleApiAvailabilityLight
import s9.ApiException
import s9.ResolvableApiException
import s9.Result
import v9.SafeParcelWriter
import wa.TaskCompletionSource
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GmsClientTest {
    /**
     * Keeps the binder from onServiceConnected and the component from onServiceDisconnected; null
     * means that callback has not run.
     */
    private class Client : ServiceConnection {
        var connected: IBinder? = null
        var disconnected: ComponentName? = null
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) { connected = service }
        override fun onServiceDisconnected(name: ComponentName?) { disconnected = name }
    }

    /**
     * Returns check from m and version from n; the availability test passes instances with chosen
     * values to AvailabilityCache.
     */
    private class ApiClient(val check: Boolean, val version: Int) : a_2.f_2 {
        override fun m() = check
        override fun n() = version
    }

    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName("com.example.svc", "com.example.svc.Service")
    private lateinit var supervisor: ServiceSupervisor

    @Before
    fun setUp() {
        // Clearing the singleton makes getInstance build a new supervisor; the cast expects that
        // object to be a ServiceSupervisor.
        ServiceConnector.instance = null
        supervisor = ServiceConnector.getInstance(app) as ServiceSupervisor
    }

    @Test
    fun clientsShareOneBindingThatIsDroppedOnceEmpty() {
        val binder = Binder()
        // From here on, the shadow hands this binder to any bindService call for the component.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        val first = Client()
        val second = Client()
        assertTrue(supervisor.bindService(component, first, "test", null))
        // The first caller is only connected once the main looper runs. The second caller is
        // asserted connected with no idling, so it gets the binder from the record that is already
        // connected.
        ShadowLooper.idleMainLooper()
        assertSame(binder, first.connected)
        assertTrue(supervisor.bindService(component, second, "test", null))
        assertSame(binder, second.connected)

        supervisor.unbindService(component, first, "test")
        supervisor.unbindService(component, second, "test")
        val records = ServiceSupervisor.getRecords(supervisor)
        // After both unbinds, the record is still there and nothing has been unbound in the
        // context. Only after unbindDelay is the record removed, and exactly one unbind is made,
        // because both callers shared one binding.
        assertEquals(1, records.size)
        assertTrue(shadowOf(app).unboundServiceConnections.isEmpty())
        ShadowLooper.idleMainLooper(supervisor.unbindDelay, TimeUnit.MILLISECONDS)
        assertTrue(records.isEmpty())
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun bindWithoutCallbackTimesOutAsDisconnect() {
        val client = Client()
        // No binder is registered for the component and the executor drops every task, so no
        // connection callback comes back.
        assertTrue(supervisor.bindService(component, client, "test", Executor { }))
        // One millisecond short of bindTimeout nothing has happened. The final millisecond
        // triggers the timeout, which reaches the client as onServiceDisconnected with the
        // component.
        ShadowLooper.idleMainLooper(supervisor.bindTimeout - 1, TimeUnit.MILLISECONDS)
        assertNull(client.disconnected)
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(1))
        assertEquals(component, client.disconnected)
        // The record bindService created under ConnectionKey(component, 4225) stays in the map
        // after the timeout, with state 2.
        assertEquals(2, ServiceSupervisor.getRecords(supervisor)[ConnectionKey(component, 4225)]!!.state)
    }

    @Test
    fun callerJoiningDuringTheUnbindDelayKeepsTheRecord() {
        shadowOf(app).setComponentNameAndServiceForBindService(component, Binder())
        val first = Client()
        val second = Client()
        supervisor.bindService(component, first, "test", null)
        ShadowLooper.idleMainLooper()
        supervisor.unbindService(component, first, "test")
        // The immediate connection of the second caller shows that the record still exists 4000 ms
        // into the unbind wait.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS)
        assertTrue(supervisor.bindService(component, second, "test", null))
        assertNotNull(second.connected)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        supervisor.unbindService(component, second, "test")
        val records = ServiceSupervisor.getRecords(supervisor)
        // The map from getRecords is read before the removal and is then seen to empty, so it
        // reflects later changes. The delay counts from the second unbind, not the first: at
        // unbindDelay - 1 the record remains, and one more millisecond removes it.
        ShadowLooper.idleMainLooper(supervisor.unbindDelay - 1, TimeUnit.MILLISECONDS)
        assertEquals(1, records.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(records.isEmpty())
    }

    @Test
    fun bindAfterATimeoutBindsAgain() {
        supervisor.bindService(component, Client(), "test", Executor { })
        // Waiting the full bindTimeout lets the first bind time out. The new bind then reaches the
        // binder registered afterwards, so a timed-out record does not block a fresh bind.
        ShadowLooper.idleMainLooper(supervisor.bindTimeout, TimeUnit.MILLISECONDS)
        val binder = Binder()
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        val client = Client()
        assertTrue(supervisor.bindService(component, client, "test", null))
        ShadowLooper.idleMainLooper()
        assertSame(binder, client.connected)
    }

    @Test
    fun failedBindGivesCode16() {
        // With the component declared unbindable, bindInternal reports code 16 and bindService
        // returns false.
        shadowOf(app).declareComponentUnbindable(component)
        val client = Client()
        assertEquals(16, supervisor.bindInternal(ConnectionKey(component, 4225), client, "test", null).code)
        assertFalse(supervisor.bindService(component, Client(), "test", null))
    }

    @Test
    fun unbindFromPackageReleasesTheActionBinding() {
        val client = Client()
        // This key is built from an action and a package rather than a component; the intent the
        // shadow records targets that package.
        val key = ConnectionKey("com.example.BIND", "com.example.svc", 4225, true)
        assertTrue(supervisor.bindInternal(key, client, "test", null).isSuccess)
        assertEquals("com.example.svc", shadowOf(app).nextStartedService.`package`)
        // Unbinding through the action and package releases the same record once unbindDelay has
        // passed.
        supervisor.unbindFromPackage("com.example.BIND", "com.example.svc", 0, client, "test", true)
        ShadowLooper.idleMainLooper(supervisor.unbindDelay, TimeUnit.MILLISECONDS)
        assertTrue(ServiceSupervisor.getRecords(supervisor).isEmpty())
    }

    @Test
    fun availabilityCodesAreCached() {
        val packages = shadowOf(app.packageManager)
        // Installs the services package with the given long version code, replacing any earlier
        // install.
        fun install(version: Long) = packages.installPackage(PackageInfo().apply {
            packageName = GoogleApiAvailabilityLight.SERVICES_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = GoogleApiAvailabilityLight.SERVICES_PACKAGE }
            longVersionCode = version
        })
        val cache = AvailabilityCache(GoogleApiAvailabilityLight())
        install(100)
        // The first answer for version 200 is cached: after 300 is installed, 200 still gives 2,
        // while 250 is resolved fresh and gives 0.
        assertEquals(2, cache.resolveAvailability(app, ApiClient(true, 200)))
        install(300)
        assertEquals(2, cache.resolveAvailability(app, ApiClient(true, 200)))
        assertEquals(0, cache.resolveAvailability(app, ApiClient(true, 250)))
        packages.deletePackage(GoogleApiAvailabilityLight.SERVICES_PACKAGE)
        // 250 is cached as 0, so a lower version reuses 0 though the package is gone.
        assertEquals(0, cache.resolveAvailability(app, ApiClient(true, 150)))
        // 400 has no cached code and the package is gone, giving 1. With check false the answer is
        // 0. getCachedCode gives -1 for 500, so no code was stored for it.
        assertEquals(1, cache.resolveAvailability(app, ApiClient(true, 400)))
        assertEquals(0, cache.resolveAvailability(app, ApiClient(false, 500)))
        assertEquals(-1, cache.getCachedCode(app, 500))
    }

    @Test
    fun resultAdapterCompletesTaskWithResultOrException() {
        // The pending result ignores both of its arguments and always returns the same result
        // object.
        val result = object : Result {}
        val pending = s9.PendingResult { _, _ -> result }
        val converted = TaskCompletionSource()
        // With status code 0, the converter's output, a one-item list, becomes the task's result.
        ResultCallbackAdapter(pending, converted, { listOf(it) }, NoOpCallbacks()).a(Status(0, null))
        assertEquals(listOf(result), converted.result)

        val failed = TaskCompletionSource()
        val status = Status(8, null)
        // Status code 8 completes the task with exactly ApiException, not a subclass, and the
        // exception carries the same Status object.
        ResultCallbackAdapter(pending, failed, NoOpResultConverter(), NoOpCallbacks()).a(status)
        assertEquals(ApiException::class.java, failed.exception.javaClass)
        assertSame(status, (failed.exception as ApiException).status)

        val resolution = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        // Code 6 together with a resolution PendingIntent maps to ResolvableApiException.
        assertTrue(ApiResults.fromStatus(Status(6, resolution)) is ResolvableApiException)

        val empty = TaskCompletionSource()
        // A successful status with NoOpResultConverter sets neither a result nor an exception on
        // the task.
        ResultCallbackAdapter(pending, empty, NoOpResultConverter(), NoOpCallbacks()).a(Status(0, null))
        assertNull(empty.result)
        assertNull(empty.exception)
    }

    @Test
    fun clientSettingsFromBuilder() {
        // Scopes from both addScopes calls are merged into one set. getScopesForApi on a fresh a_2
        // returns that same set, and a builder with nothing added gives no scopes.
        val settings = ClientSettings.Builder().addScopes(listOf("a", "b")).addScopes(listOf("c"))
            .setPackageName("com.example").build()
        assertEquals(setOf("a", "b", "c"), settings.allScopes)
        assertEquals(setOf("a", "b", "c"), settings.getScopesForApi(a_2()))
        assertEquals(Account("<<default account>>", "com.google"), settings.defaultAccount)
        assertTrue(settings.optionalApis.isEmpty())
        assertEquals(ta.AuthenticationOptions.DEFAULT, settings.authenticationOptions)
        assertTrue(ClientSettings.Builder().build().allScopes.isEmpty())
    }

    @Test(expected = NullPointerException::class)
    fun clientSettingsRejectOptionalApis() {
        // For this argument set, which has a non-empty optional API map, the constructor is
        // expected to throw NullPointerException.
        ClientSettings(null, null, mapOf(a_2() to Any()), 0, null, null, null, null, false)
    }

    /**
     * Writes the value, rewinds, reads it back, and asserts that the reader consumed exactly the
     * bytes written: position equals size.
     */
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { assertEquals(parcel.dataSize(), parcel.dataPosition()) }
    }

    @Test
    fun connectionDetailsRoundTrip() {
        val details = roundTrip(ConnectionDetails(1, 2, 3, 4L, 5L, "pkg", null, 8, 9), ConnectionDetails.CREATOR)
        // Every field comes back unchanged, including the null account name.
        assertEquals(listOf(1, 2, 3, 4L, 5L, "pkg", null, 8, 9), with(details) {
            listOf(statusCode, sessionType, resultType, startTime, endTime, packageName, accountName, priority, flags)
        })

        val parcel = Parcel.obtain()
        // A parcel is built by hand with field 1 set to int 7, an unknown field 42 holding a
        // string, and field 5 set to long 11. The reader skips field 42, takes statusCode from
        // field 1 and endTime from field 5, and leaves flags, which was never written, at -1.
        val start = SafeParcelWriter.beginObjectHeader(parcel)
        SafeParcelWriter.writeInt(parcel, 1, 7)
        SafeParcelWriter.writeString(parcel, 42, "from a newer writer", false)
        SafeParcelWriter.writeLong(parcel, 5, 11L)
        SafeParcelWriter.finishObjectHeader(parcel, start)
        parcel.setDataPosition(0)
        val older = ConnectionDetails.CREATOR.createFromParcel(parcel)
        assertEquals(7, older.statusCode)
        assertEquals(11L, older.endTime)
        assertEquals(-1, older.flags)
    }

    @Test
    fun signInRequestAndParcelableResultRoundTrip() {
        val account = Account("user@example.com", "com.google")
        val request = roundTrip(SignInRequest(account, 5, GoogleSignInAccount()), SignInRequest.CREATOR)
        // versionCode comes back as 2 although the constructor is not given it.
        assertEquals(2, request.versionCode)
        assertEquals(account, request.account)
        assertEquals(5, request.sessionId)
        assertNotNull(request.signInAccount)

        // The null last argument reads back as a null blockedIds, while the int array keeps its
        // values.
        val result = roundTrip(ParcelableResult(ConnectionHeader(), true, false, intArrayOf(1, 2), 3, null),
            ParcelableResult.CREATOR)
        assertNotNull(result.header)
        assertTrue(result.enabled)
        assertFalse(result.visible)
        assertArrayEquals(intArrayOf(1, 2), result.allowedIds)
        assertEquals(3, result.priority)
        assertNull(result.blockedIds)
    }
}
