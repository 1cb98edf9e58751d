/*
 * One decoded live reading: the PID, its display name, its numeric value and its unit.
 */
package ru.garnono.ecu.data

data class ObdLiveValue(
    val pid: String,
    val name: String,
    val value: Float,
    val unit: String,
)
