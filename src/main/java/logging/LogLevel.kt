package logging

/**
 * Log levels from the most to the least severe; NONE turns logging off.
 */
enum class LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE,
    /**
     * NONE must stay last, because isLogged compares ordinals.
     */
    NONE,
}
