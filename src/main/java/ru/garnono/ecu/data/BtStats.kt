package ru.garnono.ecu.data

/** Диагностика BT-канала. */
data class BtStats(
    val bytes: Long = 0,
    val reads: Long = 0,
    val frames: Int = 0,
    val crcErrors: Int = 0,
    val lastHex: String = "",
)
