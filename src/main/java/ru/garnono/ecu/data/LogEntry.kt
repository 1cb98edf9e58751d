/*
 * One log record, with line joining time, level name, tag and message into one printable string.
 */
package ru.garnono.ecu.data

data class LogEntry(
    val time: String,
    val level: LogLevel,
    val tag: String,
    val message: String,
) {
    val line: String get() = "$time [${level.name}] $tag: $message"
}
