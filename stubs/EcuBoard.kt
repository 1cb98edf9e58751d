/*
 * Заглушка (stand-in) блока OKA ECU: Arduino с модулем HC-05. Настоящее устройство не
 * воссоздаётся; заглушка говорит кадровым протоколом приложения (data/Protocol.kt,
 * data/FrameReader.kt) по потокам Bluetooth-сокета и считает ответы из своего состояния:
 * модель двигателя, которую она сама продвигает, и конфигурация (16 параметров, таблица VE 8×8).
 */
package ru.garnono.ecu.stubs

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList

class EcuBoard : StandInPeer {

    /** Принятые командные кадры с верным CRC: код команды и данные. */
    val received = CopyOnWriteArrayList<Pair<Int, ByteArray>>()

    // Конфигурация, как её отдаёт GET_CONFIG (0x03).
    val params = DEFAULT_PARAMS.copyOf()
    val ve = IntArray(64) { DEFAULT_VE }
    var eeprom: Pair<IntArray, IntArray>? = null
        private set
    val fwVersion = 0x12

    // Состояние двигателя; обороты и дроссель задаёт «водитель», остальное считается по тактам.
    @Volatile var rpm = 900
    @Volatile var tpsPercent = 4f
    @Volatile var batteryV = 13.8f
    @Volatile var ectC = 40f
    @Volatile var iatC = 25f
    @Volatile var uptimeS = 0
    @Volatile var hallPulses = 0
    @Volatile var fuelUsedMl = 0f
    @Volatile private var latchedErrors = 0
    private val forced = BooleanArray(3)
    private var ticks = 0

    val mapKpa get() = if (rpm == 0) 100f else 30f + tpsPercent * 0.7f
    val oilC get() = ectC + 5f

    /** VE ячейки по осям RPM_BINS × MAP_BINS приложения (строка — MAP, столбец — обороты). */
    fun currentVe(): Int = ve[bin(MAP_AXIS, mapKpa.toInt()) * 8 + bin(RPM_AXIS, rpm)]

    fun injectorUs(): Int = if (rpm == 0) 0 else currentVe() * mapKpa.toInt() * 4 / 10

    fun flags(): Int {
        var f = 0
        if (rpm > 0 || forced[0]) f = f or 0x01
        if (rpm > 0 || forced[1]) f = f or 0x02
        if (ectC >= params[13] || forced[2]) f = f or 0x04
        if (rpm in 1..399) f = f or 0x08
        if (ectC < params[6]) f = f or 0x10
        if (tpsPercent > 70f) f = f or 0x20
        if (rpm >= params[0]) f = f or 0x80
        return f
    }

    fun errors(): Int {
        var e = 0
        if (mapKpa < 10f) e = e or 0x01
        if (ectC > 105f) e = e or 0x02
        if (batteryV < 11f) e = e or 0x04
        if (rpm == 0) e = e or 0x08
        if (oilC > 130f) e = e or 0x20
        if (iatC > 60f) e = e or 0x40
        latchedErrors = latchedErrors or e
        return latchedErrors
    }

    /** Один такт модели (200 мс): прогрев, время, импульсы Холла, расход. */
    @Synchronized
    fun tick() {
        ticks++
        if (ticks % 5 == 0) uptimeS++
        if (rpm > 0 && ectC < 90f) ectC = minOf(90f, ectC + 0.5f)
        hallPulses = (hallPulses + rpm * params[15] / 300) and 0xFFFF
        // Впрыск раз в 720°: rpm / 120 импульсов в секунду; производительность — params[1] (г/мин ×10).
        fuelUsedMl += rpm / 120f * 0.2f * injectorUs() / 1e6f * params[1] / 600f / 0.74f
    }

    /** 32 байта телеметрии в раскладке Protocol.parseTelemetry. */
    @Synchronized
    fun telemetryPayload(): ByteArray {
        val p = ByteArray(32)
        fun put(i: Int, v: Int) { p[i] = v.toByte(); p[i + 1] = (v shr 8).toByte() }
        put(0, rpm)
        put(2, Math.round(batteryV * 10))
        put(4, Math.round(tpsPercent * 10))
        put(6, Math.round(ectC * 10))
        put(8, Math.round(iatC * 10))
        put(10, Math.round(mapKpa * 10))
        put(12, params[3] * 100)
        put(14, injectorUs())
        put(16, Math.round(oilC * 10))
        put(18, currentVe() * 10)
        put(20, Math.round(fuelUsedMl * 10))
        put(22, injectorUs() * rpm / 12000)
        p[24] = errors().toByte()
        p[25] = fwVersion.toByte()
        put(26, uptimeS)
        put(28, hallPulses)
        put(30, flags())
        return p
    }

    @Synchronized
    fun configPayload(): ByteArray {
        val p = ByteArray(98)
        params.forEachIndexed { i, v -> p[i * 2] = v.toByte(); p[i * 2 + 1] = (v shr 8).toByte() }
        ve.forEachIndexed { i, v -> p[32 + i] = v.toByte() }
        p[96] = fwVersion.toByte()
        return p
    }

    /** Исполняет команду и возвращает ответ (код, данные) или null для неизвестной. */
    @Synchronized
    fun execute(cmd: Int, data: ByteArray): Pair<Int, ByteArray>? {
        val u = { i: Int -> data[i].toInt() and 0xFF }
        when (cmd) {
            0x01 -> if (data.size >= 3 && u(0) < 16) params[u(0)] = u(1) or (u(2) shl 8)
            0x02 -> if (data.size >= 3 && u(0) < 8 && u(1) < 8) ve[u(0) * 8 + u(1)] = u(2)
            0x03 -> return RESP_CONFIG to configPayload()
            0x04, 0x05, 0x09 -> forced[listOf(0x04, 0x05, 0x09).indexOf(cmd)] = data.isNotEmpty() && data[0] != 0.toByte()
            0x06 -> { DEFAULT_PARAMS.copyInto(params); ve.fill(DEFAULT_VE) }
            0x07 -> eeprom = params.copyOf() to ve.copyOf()
            0x08 -> {}
            0x0A -> latchedErrors = 0
            else -> return null
        }
        return RESP_ACK to byteArrayOf(cmd.toByte())
    }

    override fun attach(toApp: OutputStream, fromApp: InputStream) {
        val writeLock = Any()
        val send = { frame: ByteArray -> synchronized(writeLock) { toApp.write(frame); toApp.flush() } }
        // Поток телеметрии живёт, пока приложение читает сокет.
        Thread({
            try {
                while (true) {
                    tick()
                    send(frame(byteArrayOf(0xA5.toByte(), 0x5A), telemetryPayload(), null))
                    Thread.sleep(200)
                }
            } catch (_: IOException) {
            } catch (_: InterruptedException) {
            }
        }, "ecu-telemetry").apply { isDaemon = true }.start()
        Thread({ readCommands(fromApp, send) }, "ecu-commands").apply { isDaemon = true }.start()
    }

    // Разбор командных кадров 5A A5 CMD LEN DATA CRC16 (CRC по CMD..DATA, младший байт первым).
    private fun readCommands(input: InputStream, send: (ByteArray) -> Unit) {
        val buf = ArrayList<Int>()
        while (true) {
            val b = try {
                input.read()
            } catch (_: IOException) {
                // Поток записи приложения завершился; ждём следующую запись, пока канал не закрыт.
                try { Thread.sleep(50) } catch (_: InterruptedException) { return }
                continue
            }
            if (b < 0) return
            buf.add(b)
            if (buf.size == 1 && b != 0x5A || buf.size == 2 && b != 0xA5) {
                buf.clear()
                if (b == 0x5A) buf.add(b)
                continue
            }
            if (buf.size < 4 || buf.size < 6 + buf[3]) continue
            val body = ByteArray(2 + buf[3]) { buf[2 + it].toByte() }
            val crc = buf[4 + buf[3]] or (buf[5 + buf[3]] shl 8)
            buf.clear()
            if (crc != crc16(body)) continue
            val cmd = body[0].toInt() and 0xFF
            val data = body.copyOfRange(2, body.size)
            received.add(cmd to data)
            val reply = execute(cmd, data) ?: continue
            try {
                send(frame(byteArrayOf(0x5A, 0xA5.toByte()), reply.second, reply.first))
            } catch (_: IOException) {
                return
            }
        }
    }

    private fun frame(sync: ByteArray, data: ByteArray, cmd: Int?): ByteArray {
        val body = (if (cmd != null) byteArrayOf(cmd.toByte()) else ByteArray(0)) +
            byteArrayOf(data.size.toByte()) + data
        val crc = if (cmd != null) crc16(body) else crc16(data)
        return sync + body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    companion object {
        const val RESP_ACK = 0x80
        const val RESP_CONFIG = 0x81
        const val DEFAULT_VE = 70
        val DEFAULT_PARAMS = intArrayOf(6200, 1100, 90, 147, 180, 140, 60, 130, 1500, 20, 250, 80, 900, 95, 90, 1)
        private val RPM_AXIS = intArrayOf(0, 800, 1200, 1600, 2200, 3000, 4000, 5500)
        private val MAP_AXIS = intArrayOf(20, 40, 60, 80, 100, 130, 170, 220)

        private fun bin(axis: IntArray, v: Int) = axis.indexOfLast { v >= it }.coerceAtLeast(0)

        /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF. */
        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor ((b.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            return crc
        }
    }
}
