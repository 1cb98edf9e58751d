/*
 * One diagnostic trouble code with its description and the group it belongs to.
 */
package ru.garnono.ecu.data

data class ObdDtc(
    val code: String,
    val description: String,
    val group: String,
)
