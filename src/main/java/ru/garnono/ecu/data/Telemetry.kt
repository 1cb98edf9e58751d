package ru.garnono.ecu.data

/**
 * All fields default to zero, so Telemetry() is an all-zero snapshot; hasObdSpeed tells a real
 * zero OBD speed from an absent one.
 */
data class Telemetry(
    val rpm: Int = 0,
    val mapKpa: Float = 0f,
    val tpsPercent: Float = 0f,
    val iatC: Float = 0f,
    val ectC: Float = 0f,
    val oilC: Float = 0f,
    val batteryV: Float = 0f,
    val injectorUs: Int = 0,
    val vePercent: Float = 0f,
    val afr: Float = 0f,
    val fuelUsedMl: Float = 0f,
    val dutyPercent: Float = 0f,
    val flags: Int = 0,
    val errors: Int = 0,
    val uptimeS: Int = 0,
    val hallPulses: Int = 0,
    val fwVersion: Int = 0,
    // Скорость по OBD и признак её наличия
    val speedObdKph: Float = 0f,
    val hasObdSpeed: Boolean = false,
)
