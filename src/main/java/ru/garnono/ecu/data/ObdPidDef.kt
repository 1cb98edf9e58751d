/*
 * Describes a PID: bytes is the reply width, and transform maps the raw Long to the shown value.
 */
package ru.garnono.ecu.data

data class ObdPidDef(
    val code: String,
    val name: String,
    val unit: String,
    val bytes: Int,
    val transform: (Long) -> Float,
)
