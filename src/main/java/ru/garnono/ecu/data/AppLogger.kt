/*
 * Keeps an in-memory, bounded diagnostic log exposed as a StateFlow. Each call, under a single
 * lock, builds an entry with a millisecond timestamp and replaces the whole list with a new one.
 * text and clear take the same lock, so they never interleave with an append.
 */
package ru.garnono.ecu.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Диагностический журнал приложения. Потокобезопасен.
 * Хранятся только последние MAX_ENTRIES записей, старые вытесняются.
 */
object AppLogger {

    private const val MAX_ENTRIES = 800

    private val lock = Any()
    private val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries.asStateFlow()

    fun log(tag: String, message: String, level: LogLevel = LogLevel.INFO) {
        synchronized(lock) {
            // SimpleDateFormat is not thread-safe, so the timestamp is formatted under the lock.
            val entry = LogEntry(format.format(Date()), level, tag, message)
            // A new list replaces the old, so collectors always receive an unchanged snapshot.
            // takeLast drops the oldest entry once the 801st arrives.
            _entries.value = (_entries.value + entry).takeLast(MAX_ENTRIES)
        }
    }

    fun debug(tag: String, message: String) = log(tag, message, LogLevel.DEBUG)
    fun warn(tag: String, message: String) = log(tag, message, LogLevel.WARN)
    fun error(tag: String, message: String) = log(tag, message, LogLevel.ERROR)

    /** Полный журнал одним текстом. */
    fun text(): String = synchronized(lock) {
        _entries.value.joinToString("\n") { it.line }
    }

    fun clear() {
        synchronized(lock) { _entries.value = emptyList() }
    }
}
