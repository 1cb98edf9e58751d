/*
 * Computes a 16-bit CRC byte by byte. update folds one byte into the running value, and of runs
 * update over the half-open range from until until, starting at 0xFFFF. An empty range returns
 * 0xFFFF.
 */
package ru.garnono.ecu.data

/** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF). */
object Crc16 {

    fun update(crc: Int, value: Int): Int {
        // The byte goes into the high half of the register. Masking after every shift keeps the
        // Int within 16 bits. value must be 0..255, which of ensures with and 0xFF.
        var result = (crc xor (value shl 8)) and 0xFFFF
        repeat(8) {
            result = if ((result and 0x8000) != 0) {
                ((result shl 1) xor 0x1021) and 0xFFFF
            } else {
                (result shl 1) and 0xFFFF
            }
        }
        return result and 0xFFFF
    }

    fun of(data: ByteArray, from: Int, until: Int): Int {
        var crc = 0xFFFF
        for (i in from until until) {
            crc = update(crc, data[i].toInt() and 0xFF)
        }
        return crc
    }
}
