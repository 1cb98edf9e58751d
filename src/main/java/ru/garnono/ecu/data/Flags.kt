/*
 * Single-bit status flags from 0x01 to 0x80, so all eight fit in one byte.
 */
package ru.garnono.ecu.data

object Flags {
    const val INJ_ACTIVE = 0x01
    const val PUMP_ON = 0x02
    const val FAN_ON = 0x04
    const val CRANKING = 0x08
    const val WARMUP = 0x10
    const val ACCEL = 0x20
    const val DECEL_CUT = 0x40
    const val REV_LIMIT = 0x80
}
