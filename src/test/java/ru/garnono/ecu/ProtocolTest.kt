/*
 * Feeds byte streams into FrameReader one byte at a time and collects each accepted frame as an
 * unsigned command and its payload. CRC failures are counted through the reader's second callback.
 * Telemetry frames are built by hand as the header A5 5A, a length, the data and the CRC with its
 * low byte first, and they come back as command 0. Command frames come from Protocol.buildCommand.
 * Further tests check Protocol's telemetry and config layouts.
 */
package ru.garnono.ecu

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.garnono.ecu.data.Crc16
import ru.garnono.ecu.data.FrameReader
import ru.garnono.ecu.data.Protocol

/** Кадры и разбор протокола ECU: FrameReader, Protocol, Crc16. */
class ProtocolTest {
    private val frames = mutableListOf<Pair<Int, List<Byte>>>()
    private var crcErrors = 0
    /**
     * Masking with 0xFF records a command such as 0x81 as 129 instead of a negative byte.
     */
    private val reader = FrameReader({ cmd, p -> frames.add((cmd.toInt() and 0xFF) to p.toList()) }, { crcErrors++ })

    private fun feed(bytes: ByteArray) = bytes.forEach(reader::feed)

    private fun telemetryFrame(data: ByteArray): ByteArray {
        val crc = Crc16.of(data, 0, data.size)
        return byteArrayOf(0xA5.toByte(), 0x5A, data.size.toByte()) + data + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    /**
     * Packs each value as two little-endian bytes, so 2500 (0x09C4) becomes C4 09, and a negative
     * value keeps its two's-complement low bytes.
     */
    private fun words(vararg w: Int) = ByteArray(w.size * 2) { (w[it / 2] shr (8 * (it % 2))).toByte() }

    @Test
    fun telemetryAndCommandFramesAmidNoise() {
        val telemetry = ByteArray(32) { it.toByte() }
        // Three noise bytes come before the frames; the reader must skip them and still return the
        // telemetry as command 0 and the config reply as 0x81.
        feed(byteArrayOf(0x00, 0x5A, 0x13) + telemetryFrame(telemetry) + Protocol.buildCommand(Protocol.RESP_CONFIG, byteArrayOf(7, 8)))
        assertEquals(listOf(0 to telemetry.toList(), 0x81 to listOf<Byte>(7, 8)), frames)
        assertEquals(2, reader.framesOk)
    }

    @Test
    fun telemetryAfterCommandReplyIsStillTelemetry() {
        feed(Protocol.buildCommand(Protocol.RESP_ACK, byteArrayOf(8)) + telemetryFrame(ByteArray(32)))
        assertEquals(listOf(0x80, 0), frames.map { it.first })
    }

    @Test
    fun badCrcIsCountedAndReaderResyncs() {
        val bad = Protocol.buildCommand(Protocol.CMD_PING)
        // Adding one to the last CRC byte spoils only the first ping, so exactly one CRC error is
        // counted and the second ping still arrives.
        bad[bad.size - 1] = (bad[bad.size - 1] + 1).toByte()
        feed(bad + Protocol.buildCommand(Protocol.CMD_PING))
        assertEquals(1, crcErrors)
        assertEquals(1, reader.badCrc)
        assertEquals(listOf(8 to listOf<Byte>()), frames)
    }

    @Test
    fun oversizeLengthIsDropped() {
        // A header claiming 0x81 bytes and another claiming 0xC8 are dropped without any CRC
        // check, and the valid telemetry frame that follows is still found.
        feed(byteArrayOf(0xA5.toByte(), 0x5A, 0x81.toByte(), 0x5A, 0xA5.toByte(), 0x08, 0xC8.toByte()) + telemetryFrame(ByteArray(32)))
        assertEquals(listOf(0), frames.map { it.first })
        assertEquals(0, reader.badCrc)
    }

    @Test
    fun telemetryLayoutSignsAndScales() {
        val p = words(2500, 138, 455, -105, 243, 987, 14700, 3120, 950, 720, 123, 250) +
            byteArrayOf(0x06, 0x12) + words(3600, 777, 0x8091)
        val t = Protocol.parseTelemetry(p)!!
        assertEquals(2500, t.rpm)
        // Scaled fields divide by 10, so 138 gives 13.8 V and -105 gives -10.5 °C, while afr
        // divides 14700 by 1000.
        assertEquals(listOf(13.8f, 45.5f, -10.5f, 24.3f, 98.7f, 14.7f), listOf(t.batteryV, t.tpsPercent, t.ectC, t.iatC, t.mapKpa, t.afr))
        assertEquals(listOf(95f, 72f, 12.3f, 25f), listOf(t.oilC, t.vePercent, t.fuelUsedMl, t.dutyPercent))
        assertEquals(listOf(3120, 6, 0x12, 3600, 777, 0x8091), listOf(t.injectorUs, t.errors, t.fwVersion, t.uptimeS, t.hallPulses, t.flags))
        // 31 bytes is one short of the 32-byte payload and must yield null.
        assertNull(Protocol.parseTelemetry(p.copyOf(31)))
    }

    @Test
    fun configParsesAndCommandsReachTheReader() {
        val p = words(*IntArray(16) { 1000 + it }) + ByteArray(64) { (200 + it).toByte() } + words(0x0103)
        val cfg = Protocol.parseConfig(p)!!
        assertEquals(1015, cfg.params[15])
        // VE cells are unsigned bytes: cell 55 holds 255, and cells 56 and 63 wrap to 0 and 7.
        assertEquals(listOf(200, 255, 0, 7), listOf(cfg.ve[0], cfg.ve[55], cfg.ve[56], cfg.ve[63]))
        assertEquals(0x0103, cfg.version)
        assertNull(Protocol.parseConfig(p.copyOf(97)))

        feed(Protocol.buildCommand(Protocol.CMD_SET_PARAM, Protocol.setParamData(3, 0x1234)) +
            Protocol.buildCommand(Protocol.CMD_SET_VE, Protocol.setVeData(7, 2, 300)))
        // setVeData turns 300 into 0xFF, so the value is capped at 255 instead of wrapping to 44.
        assertEquals(listOf(1 to listOf<Byte>(3, 0x34, 0x12), 2 to listOf<Byte>(7, 2, -1)), frames)
    }

    @Test
    fun crc16CheckValue() {
        val check = "123456789".toByteArray()
        assertEquals(0x29B1, Crc16.of(check, 0, check.size))
        assertArrayEquals(byteArrayOf(0x5A, 0xA5.toByte(), 0x08, 0x00, 0xA6.toByte(), 0x94.toByte()), Protocol.buildCommand(Protocol.CMD_PING))
    }
}
