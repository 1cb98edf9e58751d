/*
 * Adapter details kept as plain strings; they default to a dash, except supportedPids, which
 * starts empty.
 */
package ru.garnono.ecu.data

data class ElmInfo(
    val protocol: String = "—",
    val vin: String = "—",
    val supportedPids: String = "",
    val ecuName: String = "—",
)
