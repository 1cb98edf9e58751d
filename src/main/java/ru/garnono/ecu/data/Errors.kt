/*
 * Names single-bit error flags and turns a combined mask into readable messages.
 */
package ru.garnono.ecu.data

object Errors {
    const val MAP_LOW = 0x01
    const val ECT_HIGH = 0x02
    const val BAT_LOW = 0x04
    const val HALL_STALE = 0x08
    const val EEPROM_BAD = 0x10
    const val OIL_HIGH = 0x20
    const val IAT_HIGH = 0x40

    /**
     * Tests each known bit in ascending order. Mask 0x05 gives the MAP and low-voltage texts, zero
     * gives an empty list, and bits above 0x40 add nothing.
     */
    fun messages(mask: Int): List<String> = buildList {
        if (mask and MAP_LOW != 0) add("MAP: нет сигнала")
        if (mask and ECT_HIGH != 0) add("Перегрев жидкости")
        if (mask and BAT_LOW != 0) add("Низкое напряжение")
        if (mask and HALL_STALE != 0) add("Нет импульсов Холла")
        if (mask and EEPROM_BAD != 0) add("EEP: сбой конфигурации")
        if (mask and OIL_HIGH != 0) add("Перегрев масла")
        if (mask and IAT_HIGH != 0) add("Высокая t° впуска")
    }
}
