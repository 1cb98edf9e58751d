/*
 * Splits a serial byte stream into checked frames, fed one byte at a time through feed. A state
 * machine walks through sync, mode, length, payload and two CRC bytes. Telemetry frames start with
 * A5 5A and carry no command byte; command frames start with 5A A5 and add one. A frame with a
 * matching CRC16 goes to onFrame, and any other goes to onBadCrc. framesOk and badCrc count each
 * outcome until resetStats clears them.
 */
package ru.garnono.ecu.data

/**
 * Двухрежимный парсер: телеметрия A5 5A [LEN] [DATA] [CRC16] и команды 5A A5 [CMD] [LEN] [DATA] [CRC16].
 */
class FrameReader(
    private val onFrame: (Byte, ByteArray) -> Unit,
    private val onBadCrc: (() -> Unit)? = null,
) {
    private enum class State { SYNC, MODE, CMD, LEN, DATA, CRC_LO, CRC_HI }

    /**
     * Reused for every frame, which is why a frame is handed out as a copy of its first len bytes.
     */
    private val payload = ByteArray(MAX_PAYLOAD)
    private var state = State.SYNC
    private var telemetry = false
    private var cmd: Byte = 0
    private var len = 0
    private var idx = 0
    /**
     * Running CRC16, seeded with 0xFFFF at the start of each frame.
     */
    private var calc = 0xFFFF
    private var received = 0

    var framesOk: Int = 0
        private set
    var badCrc: Int = 0
        private set

    fun resetStats() {
        framesOk = 0
        badCrc = 0
    }

    fun feed(byte: Byte) {
        val v = byte.toInt() and 0xFF
        when (state) {
            State.SYNC -> when (v) {
                SYNC_CMD -> {
                    telemetry = false
                    state = State.MODE
                }
                SYNC_HELLO -> {
                    telemetry = true
                    state = State.MODE
                }
            }
            State.MODE -> {
                // A sync byte that isn't the expected partner restarts the header with that byte
                // as the first sync, so 5A 5A A5 still opens a command frame. Any other byte drops
                // back to SYNC.
                val expected = if (telemetry) SYNC_CMD else SYNC_HELLO
                if (v == expected) {
                    state = State.CMD
                } else when (v) {
                    SYNC_HELLO -> {
                        telemetry = true
                        state = State.MODE
                    }
                    SYNC_CMD -> {
                        telemetry = false
                        state = State.MODE
                    }
                    else -> state = State.SYNC
                }
            }
            State.CMD -> {
                if (telemetry) {
                    // A5 5A [LEN][DATA]
                    // Кадр телеметрии отдаётся как команда 0x00.
                    cmd = 0
                    // In telemetry the length byte is not fed into the CRC, unlike command frames,
                    // where both the command and the length bytes are.
                    len = v
                    // One byte can reach 255, above the 128-byte buffer, so such a frame is
                    // dropped.
                    if (len > MAX_PAYLOAD) {
                        reset()
                        return
                    }
                    idx = 0
                    calc = 0xFFFF
                    // A zero length skips DATA and goes straight to the checksum.
                    state = if (len <= 0) State.CRC_LO else State.DATA
                } else {
                    // 5A A5 [CMD][LEN][DATA]
                    cmd = byte
                    calc = Crc16.update(0xFFFF, v)
                    state = State.LEN
                }
            }
            State.LEN -> {
                len = v
                calc = Crc16.update(calc, v)
                if (len > MAX_PAYLOAD) reset() else {
                    idx = 0
                    state = if (len <= 0) State.CRC_LO else State.DATA
                }
            }
            State.DATA -> {
                payload[idx++] = byte
                calc = Crc16.update(calc, v)
                if (idx >= len) state = State.CRC_LO
            }
            State.CRC_LO -> {
                received = v
                state = State.CRC_HI
            }
            State.CRC_HI -> {
                // The checksum arrives low byte first.
                received = received or (v shl 8)
                if (received == calc) {
                    framesOk++
                    onFrame(cmd, payload.copyOfRange(0, len))
                } else {
                    badCrc++
                    onBadCrc?.invoke()
                }
                // Runs after both success and failure, so the next byte is scanned for sync again.
                reset()
            }
        }
    }

    private fun reset() {
        state = State.SYNC
        idx = 0
        len = 0
        calc = 0xFFFF
        received = 0
    }

    private companion object {
        const val SYNC_CMD = 0x5A
        const val SYNC_HELLO = 0xA5
        const val MAX_PAYLOAD = 128
    }
}
