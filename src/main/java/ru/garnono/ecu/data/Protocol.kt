/*
 * Converts between raw ECU byte payloads and app data. parseTelemetry and parseConfig read
 * little-endian fields at fixed offsets and return null when the payload is too short.
 * buildCommand wraps a command code and its data bytes into a framed packet with a CRC16 trailer.
 * setParamData and setVeData produce the data part that is passed to buildCommand.
 */
package ru.garnono.ecu.data

/** Протокол обмена с ЭБУ: разбор телеметрии и конфигурации, сборка команд. */
object Protocol {
    const val CMD_SET_PARAM: Byte = 0x01
    const val CMD_SET_VE: Byte = 0x02
    const val CMD_GET_CONFIG: Byte = 0x03
    const val CMD_SET_INJECTOR: Byte = 0x04
    const val CMD_SET_PUMP: Byte = 0x05
    const val CMD_RESET_DEFAULT: Byte = 0x06
    const val CMD_SAVE_EEPROM: Byte = 0x07
    const val CMD_PING: Byte = 0x08
    const val CMD_SET_FAN: Byte = 0x09
    const val CMD_CLEAR_ERRORS: Byte = 0x0A

    const val RESP_ACK: Byte = 0x80.toByte()
    const val RESP_CONFIG: Byte = 0x81.toByte()

    /**
     * Reads a little-endian unsigned 16-bit value: bytes 0x34, 0x12 at i give 0x1234 = 4660.
     */
    private fun u16(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)

    /**
     * Reinterprets the same two bytes as signed, so 0xFFF6 becomes -10, which /10f turns into -1.0
     * for sub-zero temperatures or pressures.
     */
    private fun i16(b: ByteArray, i: Int): Int = u16(b, i).toShort().toInt()

    fun parseTelemetry(p: ByteArray): Telemetry? {
        // The last field read starts at offset 30, so 32 bytes are needed; any extra bytes are
        // ignored.
        if (p.size < 32) return null
        return Telemetry(
            rpm = u16(p, 0),
            batteryV = u16(p, 2) / 10f,
            tpsPercent = u16(p, 4) / 10f,
            ectC = i16(p, 6) / 10f,
            iatC = i16(p, 8) / 10f,
            mapKpa = i16(p, 10) / 10f,
            afr = u16(p, 12) / 1000f,
            injectorUs = u16(p, 14),
            oilC = u16(p, 16) / 10f,
            vePercent = u16(p, 18) / 10f,
            fuelUsedMl = u16(p, 20) / 10f,
            dutyPercent = u16(p, 22) / 10f,
            errors = p[24].toInt() and 0xFF,
            fwVersion = p[25].toInt() and 0xFF,
            uptimeS = u16(p, 26),
            hallPulses = u16(p, 28),
            flags = u16(p, 30),
        )
    }

    fun parseConfig(p: ByteArray): EcuConfig? {
        // Needs 16 u16 words (bytes 0..31), then 64 single bytes (32..95), then a u16 flags field
        // at 96, for at least 98 bytes in all.
        if (p.size < 16 * 2 + 64 + 2) return null
        val words = IntArray(16) { u16(p, it * 2) }
        val bytes = IntArray(64) { p[32 + it].toInt() and 0xFF }
        val flags = u16(p, 96)
        return EcuConfig(words, bytes, flags)
    }

    /** Подпись данных CMD_SET_PARAM: id-байт + u16 LE. */
    fun setParamData(id: Int, value: Int): ByteArray = byteArrayOf(
        id.toByte(), (value and 0xFF).toByte(), ((value shr 8) and 0xFF).toByte()
    )

    /** Подпись данных CMD_SET_VE: строка/колонка/значение. */
    fun setVeData(row: Int, col: Int, ve: Int): ByteArray =
        byteArrayOf(row.toByte(), col.toByte(), ve.coerceIn(0, 255).toByte())

    fun buildCommand(cmd: Byte, data: ByteArray = ByteArray(0)): ByteArray {
        val len = data.size
        // Frame layout: sync bytes 0x5A 0xA5, cmd, data length, data, then the CRC low byte and
        // high byte.
        val frame = ByteArray(4 + len + 2)
        frame[0] = 0x5A
        frame[1] = 0xA5.toByte()
        frame[2] = cmd
        frame[3] = len.toByte()
        data.copyInto(frame, 4)
        // CRC16 считается от cmd до конца данных.
        val crc = Crc16.of(frame, 2, 4 + len)
        // The CRC is stored low byte first, the same order u16 reads.
        frame[4 + len] = (crc and 0xFF).toByte()
        frame[5 + len] = ((crc shr 8) and 0xFF).toByte()
        return frame
    }
}
