package services

import android.content.Context
import android.os.Build
import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.common.proto.CommonProtos.LibraryInfo

/**
 * The device, application and library info that messages carry. Device and application info are
 * read once and kept until they are refreshed.
 *
 * @param context Gives the app's context when the application info is first read.
 */
class InfoBuilder(private val context: () -> Context) {
    /**
     * Volatile, not locked: a reader sees null or a built value, and two first reads may both
     * build it.
     */
    @Volatile
    private var device: DeviceInfo? = null

    @Volatile
    private var application: ApplicationInfo? = null

    /**
     * The device, from Build.
     */
    val deviceInfo: DeviceInfo
        get() = device ?: buildDeviceInfo().also { device = it }

    /**
     * The app, from the PackageManager: its label, package name and version name.
     */
    val applicationInfo: ApplicationInfo
        get() = application ?: buildApplicationInfo().also { application = it }

    /**
     * This library.
     */
    val baseLibraryInfo: LibraryInfo = LibraryInfo.newBuilder()
        .setName(LIBRARY_NAME)
        .setVersion(LIBRARY_VERSION)
        .setPlatform("android")
        .build()

    /**
     * Replaces the cached value. Concurrent readers get either the old one or the new one.
     */
    fun refreshDeviceInfo() {
        device = buildDeviceInfo()
    }

    fun refreshApplicationInfo() {
        application = buildApplicationInfo()
    }

    /**
     * Build fields may be null and proto setters reject null, so null becomes an empty string.
     */
    private fun buildDeviceInfo(): DeviceInfo = DeviceInfo.newBuilder()
        .setModel(Build.MODEL ?: "")
        .setPlatform("Android ${Build.VERSION.RELEASE ?: ""}")
        .setVendor(Build.MANUFACTURER ?: "")
        .build()

    /**
     * context() is called here, not in the constructor, so an InfoBuilder can exist before a
     * Context does.
     */
    private fun buildApplicationInfo(): ApplicationInfo {
        val appContext = context()
        val packageManager = appContext.packageManager
        // Flags 0 are enough, because only versionName is read.
        val packageInfo = packageManager.getPackageInfo(appContext.packageName, 0)
        return ApplicationInfo.newBuilder()
            .setName(appContext.applicationInfo.loadLabel(packageManager).toString())
            .setIdentifier(appContext.packageName)
            .setVersionString(packageInfo.versionName ?: "")
            .build()
    }

    interface Provider {
        fun create(): InfoBuilder
    }

    class DefaultProvider(private val context: () -> Context) : Provider {
        override fun create() = InfoBuilder(context)
    }

    companion object {
        /**
         * Sent in the baseLibraryInfo of every message.
         */
        const val LIBRARY_NAME = "android-core"
        const val LIBRARY_VERSION = "0.1.0"
    }
}
