/*
 * Each reader here looks up one key in a bridged call's argument map and turns its value into the
 * type the tracker needs. A missing or null optional key gives a default: an empty map or list,
 * the current time, null, or default Options. Failures go through invalidArgument, and most
 * messages come from invalidMessage, which names the bridged method and what was wrong. Because
 * invalidArgument returns Nothing, each reader can put it on the right of an elvis operator or in
 * a when branch.
 */
package app.bridge

import interaction.EventAction
import io.heap.core.Options
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import java.net.URI
import java.util.Date
import logging.LogLevel
import pageview.Pageview
import pageview.PageviewProperties
import pageview.SourceInfo

// The readers HeapBridge uses on a bridged call's arguments. A required argument that is missing,
// or any argument of the wrong type, logs the given message and fails the call.

private fun invalidArgument(message: String, pipelineLogger: PipelineLogger): Nothing {
    // The message is logged before the throw, so the rejected call leaves a trace even if the
    // caller catches the exception.
    pipelineLogger.logError(message)
    throw IllegalArgumentException(message)
}

/**
 * For example, invalidMessage("track", "an invalid timestamp") gives "HeapBridgeSupport.track
 * received an invalid timestamp and will not complete the bridged method call."
 */
private fun invalidMessage(method: String, what: String) =
    "HeapBridgeSupport.$method received $what and will not complete the bridged method call."

/**
 * A missing key and a non-string value both fail, since as? String yields null for either.
 */
internal fun Map<String, Any?>.stringArgument(name: String, message: String, pipelineLogger: PipelineLogger): String =
    this[name] as? String ?: invalidArgument(message, pipelineLogger)

/**
 * Only a present, non-null value is checked; a missing key or a null value gives null instead of
 * failing.
 */
internal fun Map<String, Any?>.optionalStringArgument(name: String, message: String, pipelineLogger: PipelineLogger): String? =
    this[name]?.let { it as? String ?: invalidArgument(message, pipelineLogger) }

/**
 * This reader never fails: a missing key or any non-Boolean value, such as the string "true",
 * falls back to defaultValue.
 */
internal fun Map<String, Any?>.booleanArgument(name: String, defaultValue: Boolean): Boolean =
    this[name] as? Boolean ?: defaultValue

/**
 * Absent properties are empty; entries with a null value are left out.
 */
internal fun Map<String, Any?>.propertiesArgument(
    name: String,
    message: String,
    pipelineLogger: PipelineLogger
): Map<String, Any> {
    val value = this[name] ?: return emptyMap()
    // Every key must be a String, while values of any type pass; for example, a map with the key 2
    // fails the whole argument.
    if (value !is Map<*, *> || value.keys.any { it !is String }) invalidArgument(message, pipelineLogger)
    // The cast of each key cannot fail, as every key was checked just above.
    return value.entries.mapNotNull { (key, item) -> item?.let { key as String to it } }.toMap()
}

/**
 * An absent list is empty.
 */
internal fun Map<String, Any?>.stringListArgument(name: String, message: String, pipelineLogger: PipelineLogger): List<String> {
    val value = this[name] ?: return emptyList()
    // One non-string element, as in ["a", 1], fails the whole list rather than being skipped.
    if (value !is List<*> || value.any { it !is String }) invalidArgument(message, pipelineLogger)
    return value.map { it as String }
}

/**
 * "javascriptEpochTimestamp", in milliseconds since the epoch; now when absent.
 */
internal fun Map<String, Any?>.timestampArgument(method: String, pipelineLogger: PipelineLogger): Date {
    val value = this["javascriptEpochTimestamp"] ?: return Date()
    // Any Number is taken, and toLong truncates it, so 1234.7 becomes 1234 milliseconds.
    val millis = value as? Number ?: invalidArgument(invalidMessage(method, "an invalid timestamp"), pipelineLogger)
    return Date(millis.toLong())
}

/**
 * "sourceLibrary": the calling library's name, version and platform; null when absent.
 */
internal fun Map<String, Any?>.sourceInfoArgument(method: String, pipelineLogger: PipelineLogger): SourceInfo? {
    val value = this["sourceLibrary"] ?: return null
    val message = invalidMessage(method, "invalid source library information")
    val library = value as? Map<*, *> ?: invalidArgument(message, pipelineLogger)
    // All three members must be strings, read in this order, so fields[0], fields[1] and fields[2]
    // are name, version and platform; one missing or non-string member fails the argument.
    val fields = listOf("name", "version", "platform").map {
        library[it] as? String ?: invalidArgument(message, pipelineLogger)
    }
    val libraryInfo = LibraryInfo.newBuilder().setName(fields[0]).setVersion(fields[1]).setPlatform(fields[2]).build()
    // The library name is kept twice: as the SourceInfo's name and inside the built LibraryInfo.
    return SourceInfo(fields[0], libraryInfo)
}

/**
 * The cached pageview that "pageviewKey" names; null when no key is given or it is no longer
 * cached.
 */
internal fun Map<String, Any?>.pageviewArgument(
    method: String,
    pageviewCache: PageCache,
    pipelineLogger: PipelineLogger
): Pageview? {
    val message = invalidMessage(method, "an invalid pageview key")
    // Only the key's type is checked here; the cache lookup's result is returned as it is.
    return optionalStringArgument("pageviewKey", message, pipelineLogger)?.let { pageviewCache[it] }
}

internal fun Map<String, Any?>.pageviewPropertiesArgument(method: String, pipelineLogger: PipelineLogger): PageviewProperties {
    // Arguments are evaluated in the order written, so the first invalid member among source
    // properties, properties, title, view name and url fails the call, and the message names that
    // member.
    return PageviewProperties(
        sourceProperties = propertiesArgument("sourceProperties", invalidMessage(method, "invalid source properties"), pipelineLogger),
        properties = propertiesArgument("properties", invalidMessage(method, "invalid properties"), pipelineLogger),
        title = optionalStringArgument("title", invalidMessage(method, "an invalid title"), pipelineLogger),
        viewName = optionalStringArgument("viewName", invalidMessage(method, "an invalid view name"), pipelineLogger),
        url = optionalStringArgument("url", invalidMessage(method, "an invalid url"), pipelineLogger),
    )
}

/**
 * "options" in the form Options.toMap() gives; absent members keep their defaults.
 */
internal fun Map<String, Any?>.optionsArgument(pipelineLogger: PipelineLogger): Options {
    val defaults = Options()
    val value = this["options"] ?: return defaults
    // This message always names startRecording, whichever method asks for options.
    val message = invalidMessage("startRecording", "invalid options")
    val options = value as? Map<*, *> ?: invalidArgument(message, pipelineLogger)
    // These helpers give null for an absent or null member and fail for a present one of the wrong
    // type; the null then picks the default below.
    fun number(name: String): Number? = options[name]?.let { it as? Number ?: invalidArgument(message, pipelineLogger) }
    fun boolean(name: String): Boolean? = options[name]?.let { it as? Boolean ?: invalidArgument(message, pipelineLogger) }
    val baseUri = options["baseUri"]?.let {
        // A non-string baseUri makes the cast throw, and an unparsable string makes URI throw;
        // runCatching turns both into the invalid-options failure.
        runCatching { URI(it as String) }.getOrElse { invalidArgument(message, pipelineLogger) }
    }
    val metadata = options["initialSessionMetadata"]?.let { metadata ->
        if (metadata !is Map<*, *> || metadata.any { it.key !is String || it.value !is String }) {
            invalidArgument(message, pipelineLogger)
        }
        metadata.entries.associate { it.key as String to it.value as String }
    }
    // Each number is narrowed to its member's type: Double for uploadInterval, Int for
    // pruningLookBackWindow and Long for environmentUpdateValue, so 2.9 given for
    // pruningLookBackWindow becomes 2.
    return Options(
        uploadInterval = number("uploadInterval")?.toDouble() ?: defaults.uploadInterval,
        baseUri = baseUri ?: defaults.baseUri,
        pruningLookBackWindow = number("pruningLookBackWindow")?.toInt() ?: defaults.pruningLookBackWindow,
        initialSessionMetadata = metadata ?: defaults.initialSessionMetadata,
        environmentUpdateValue = number("environmentUpdateValue")?.toLong() ?: defaults.environmentUpdateValue,
        refreshDeviceInfo = boolean("refreshDeviceInfo") ?: defaults.refreshDeviceInfo,
        refreshApplicationInfo = boolean("refreshApplicationInfo") ?: defaults.refreshApplicationInfo,
    )
}

/**
 * "logLevel", one of the strings HeapBridge.LogBridge.levelToString gives.
 */
internal fun Map<String, Any?>.logLevelArgument(method: String, pipelineLogger: PipelineLogger): LogLevel {
    val value = this["logLevel"]
    // The value is matched against the string that levelToString gives for each LogLevel entry; a
    // missing key or a string matching no entry fails.
    return LogLevel.entries.firstOrNull { HeapBridge.LogBridge.levelToString(it) == value }
        ?: invalidArgument(invalidMessage(method, "an invalid log level"), pipelineLogger)
}

/**
 * "interactionTarget": either the target node in its map form, or a selector string; the pair
 * holds the one given and null.
 */
internal fun Map<String, Any?>.interactionTargetArgument(
    method: String,
    pipelineLogger: PipelineLogger
): Pair<Map<String, Any>?, String?> {
    val message = invalidMessage(method, "an invalid interaction target")
    // A map is read again through propertiesArgument, which checks that its keys are strings and
    // drops null values; null, a missing key or any other type fails.
    return when (val value = this["interactionTarget"]) {
        is String -> Pair(null, value)
        is Map<*, *> -> Pair(propertiesArgument("interactionTarget", message, pipelineLogger), null)
        else -> invalidArgument(message, pipelineLogger)
    }
}

/**
 * "interactionType", the interaction's kind, such as "click".
 */
internal fun Map<String, Any?>.interactionTypeArgument(method: String, pipelineLogger: PipelineLogger): EventAction =
    EventAction(stringArgument("interactionType", invalidMessage(method, "an invalid interaction type"), pipelineLogger))
