package ru.garnono.ecu.data

/** Дополнительные PID: load, fuel rate, runtime */
data class ElmExtra(
    val engineLoad: Float = 0f,
    val fuelRateLph: Float = 0f,
    val runtimeS: Int = 0,
)
