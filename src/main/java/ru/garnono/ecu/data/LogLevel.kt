/*
 * Severity levels, whose names appear in brackets in LogEntry.line.
 */
package ru.garnono.ecu.data

enum class LogLevel { INFO, WARN, ERROR, DEBUG }
