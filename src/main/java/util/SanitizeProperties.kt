package util

import logging.Log2

/**
 * Properties as messages carry them: strings, numbers and booleans become their text; any other
 * value is dropped with a warning.
 */
fun sanitizeProperties(properties: Map<String, Any>): Map<String, String> {
    // LinkedHashMap keeps the input's order.
    val sanitized = LinkedHashMap<String, String>()
    for ((key, value) in properties) {
        // Number covers every numeric type. E.g. 2 becomes "2" and true becomes "true".
        if (value is String || value is Number || value is Boolean) {
            sanitized[key] = value.toString()
        } else {
            Log2.warn("Property $key has a value of an unsupported type and will be dropped.")
        }
    }
    return sanitized
}
