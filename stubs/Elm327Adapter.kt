/*
 * Заглушка (stand-in) адаптера ELM327 с автомобилем за ним. Настоящий адаптер не воссоздаётся:
 * построчный интерпретатор AT-команд и запросов OBD-II (команда кончается '\r', ответ —
 * приглашением '>', непонятное — '?') над моделью машины: живые PID, коды ошибок режимов
 * 03/07/0A, стоп-кадр, VIN и имя блока. Доступен по TCP на петлевом адресе (WiFi-адаптер)
 * и через Bluetooth-сокет Robolectric (см. StandInDevices.kt).
 */
package ru.garnono.ecu.stubs

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class Elm327Adapter : StandInPeer {

    // Модель машины: значения в единицах LIVE_PIDS приложения.
    @Volatile var rpm = 820f
    @Volatile var speedKph = 0f
    @Volatile var loadPercent = 20f
    @Volatile var coolantC = 88f
    @Volatile var intakeKpa = 35f
    @Volatile var intakeC = 24f
    @Volatile var throttlePercent = 12f
    @Volatile var batteryV = 14.1f
    @Volatile var fuelRateLph = 0.8f
    @Volatile var timingDeg = 10f
    @Volatile var mafGs = 3.2f
    @Volatile var fuelLevelPercent = 60f
    @Volatile var ambientC = 18f
    @Volatile var trimShortPercent = 1.6f
    @Volatile var trimLongPercent = -3.1f
    private val started = System.currentTimeMillis()

    @Volatile var vin = "XTA21150053740141"
    @Volatile var ecuName = "ECM-EngineControl"
    val storedCodes = mutableListOf("P0133", "P0300")
    val pendingCodes = mutableListOf("P0171")
    val permanentCodes = mutableListOf("P0133")
    /** Стоп-кадр: сырые значения PID в момент появления первого кода. */
    private var freezeFrame: Map<Int, Long>? = LIVE.mapValues { it.value.second() }

    /** Все принятые строки-команды, как их прислало приложение. */
    val commands = CopyOnWriteArrayList<String>()

    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var protocol = "0"

    // PID → (число байт, сырое значение по модели): обратные преобразования LIVE_PIDS.
    private val LIVE: Map<Int, Pair<Int, () -> Long>>
        get() = mapOf(
            0x0C to (2 to { (rpm * 4).toLong() }),
            0x0D to (1 to { speedKph.toLong() }),
            0x04 to (1 to { Math.round(loadPercent * 255 / 100).toLong() }),
            0x05 to (1 to { (coolantC + 40).toLong() }),
            0x0B to (1 to { intakeKpa.toLong() }),
            0x0F to (1 to { (intakeC + 40).toLong() }),
            0x11 to (1 to { Math.round(throttlePercent * 255 / 100).toLong() }),
            0x42 to (2 to { Math.round(batteryV * 1000).toLong() }),
            0x5E to (2 to { Math.round(fuelRateLph * 20).toLong() }),
            0x0E to (1 to { Math.round((timingDeg + 64) * 2).toLong() }),
            0x0A to (2 to { Math.round(mafGs * 100).toLong() }),
            0x2F to (1 to { Math.round(fuelLevelPercent * 255 / 100).toLong() }),
            0x46 to (1 to { (ambientC + 40).toLong() }),
            0x06 to (1 to { Math.round(trimShortPercent * 128 / 100 + 128).toLong() }),
            0x07 to (1 to { Math.round(trimLongPercent * 128 / 100 + 128).toLong() }),
            0x1F to (2 to { (System.currentTimeMillis() - started) / 1000 }),
        )

    /** Ответ на одну команду: строки без завершающего приглашения. */
    @Synchronized
    fun answer(raw: String): List<String> {
        commands.add(raw)
        val cmd = raw.replace(" ", "").uppercase()
        if (cmd.startsWith("AT")) return at(cmd.substring(2))
        // An empty line gives "?" here, while a real ELM327 repeats the previous command when it
        // receives a bare carriage return.
        if (cmd.isEmpty() || cmd.length % 2 != 0 || !cmd.all { it.isDigit() || it in 'A'..'F' }) return listOf("?")
        val bytes = cmd.chunked(2).map { it.toInt(16) }
        val mode = bytes[0]
        val pid = bytes.getOrNull(1)
        return when {
            mode == 0x01 && pid != null -> mode01(pid)?.let { listOf(line(0x41, pid, *it)) } ?: listOf("NO DATA")
            mode == 0x02 && pid != null -> {
                val def = LIVE[pid]
                val v = freezeFrame?.get(pid)
                if (def == null || v == null) listOf("NO DATA") else listOf(line(0x42, pid, *split(v, def.first)))
            }
            // Codes are packed three per line and padded with 00 00, the non-CAN layout. Meanwhile
            // ATDP reports ISO 15765-4, where a real adapter puts a count byte after 43 and pads
            // nothing.
            mode == 0x03 -> codeLines(0x43, storedCodes)
            mode == 0x07 -> codeLines(0x47, pendingCodes)
            mode == 0x0A -> codeLines(0x4A, permanentCodes)
            mode == 0x04 -> {
                storedCodes.clear(); pendingCodes.clear(); freezeFrame = null
                listOf(line(0x44))
            }
            // On CAN a real adapter returns the VIN as one multi-line ISO-TP message. This stub
            // instead gives numbered lines of three ASCII bytes, with no leading fill bytes.
            mode == 0x09 && pid == 0x02 -> asciiFrames(0x02, vin)
            mode == 0x09 && pid == 0x0A -> asciiFrames(0x0A, ecuName)
            else -> listOf("NO DATA")
        }
    }

    private fun at(c: String): List<String> {
        when {
            c == "Z" -> { echo = true; linefeeds = false; spaces = true; headers = false; return listOf("ELM327 v1.5") }
            c.length == 2 && c[0] in "ELSH" && c[1] in "01" -> {
                val on = c[1] == '1'
                when (c[0]) { 'E' -> echo = on; 'L' -> linefeeds = on; 'S' -> spaces = on; else -> headers = on }
            }
            // ATAT with any digit answers OK and changes nothing, unlike a real ELM327, which
            // switches its adaptive timing mode.
            c.startsWith("AT") && c.length == 3 -> {}
            // Any single character after SP is accepted and stored, while a real adapter answers
            // "?" to protocol numbers it does not know.
            c.startsWith("SP") && c.length == 3 -> protocol = c.substring(2)
            // Only the AUTO prefix depends on the stored protocol, so CAN 11/500 is reported
            // whatever ATSP chose. A real ELM327 reports the protocol actually selected.
            c == "DP" -> return listOf((if (protocol == "0") "AUTO, " else "") + "ISO 15765-4 (CAN 11/500)")
            else -> return listOf("?")
        }
        return listOf("OK")
    }

    private fun mode01(pid: Int): IntArray? {
        val served = LIVE.keys + 0x01
        if (pid % 0x20 == 0 && pid <= 0x40) {
            // Битовая карта PID pid+1..pid+0x20; последний бит — есть ли следующая карта.
            var bits = 0L
            for (p in pid + 1..pid + 0x20) {
                val has = p in served || (p == pid + 0x20 && served.any { it > p })
                if (has) bits = bits or (1L shl (pid + 0x20 - p))
            }
            return split(bits, 4)
        }
        if (pid == 0x01) {
            val a = (if (storedCodes.isEmpty()) 0 else 0x80) or (storedCodes.size and 0x7F)
            return intArrayOf(a, 0x07, 0x65, 0x00)
        }
        val def = LIVE[pid] ?: return null
        return split(def.second(), def.first)
    }

    // Коды по три в строке, как у адаптера с протоколом без счётчика: пустые места — 00 00.
    private fun codeLines(header: Int, codes: List<String>): List<String> {
        val chunks = codes.chunked(3).ifEmpty { listOf(emptyList()) }
        return chunks.map { chunk ->
            val bytes = chunk.flatMap { code ->
                val v = "PCBU".indexOf(code[0]) shl 14 or code.substring(1).toInt(16)
                listOf(v shr 8, v and 0xFF)
            } + List((3 - chunk.size) * 2) { 0 }
            line(header, *bytes.toIntArray())
        }
    }

    // Mode 09: кадры «49 PID NN» с тремя байтами ASCII в каждом, последний дополнен пробелами.
    private fun asciiFrames(pid: Int, text: String): List<String> =
        text.chunked(3).mapIndexed { i, part ->
            line(0x49, pid, i + 1, *part.padEnd(3, ' ').map { it.code }.toIntArray())
        }

    private fun split(v: Long, n: Int) = IntArray(n) { ((v shr (8 * (n - 1 - it))) and 0xFF).toInt() }

    private fun line(vararg bytes: Int): String {
        val hex = bytes.map { "%02X".format(it) }
        val body = if (headers) listOf("7E8", "%02X".format(bytes.size)) + hex else hex
        return body.joinToString(if (spaces) " " else "")
    }

    override fun attach(toApp: OutputStream, fromApp: InputStream) {
        thread(isDaemon = true, name = "elm327") { serve(fromApp, toApp, piped = true) }
    }

    /** Слушает TCP на петлевом адресе; возвращает сокет сервера (порт — localPort). */
    fun listen(): ServerSocket {
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "elm327-tcp") {
            try {
                while (true) {
                    val s = server.accept()
                    thread(isDaemon = true, name = "elm327-client") { s.use { serve(it.getInputStream(), it.getOutputStream(), piped = false) } }
                }
            } catch (_: IOException) {
            }
        }
        return server
    }

    private fun serve(input: InputStream, output: OutputStream, piped: Boolean) {
        val sb = StringBuilder()
        var bad = false
        while (true) {
            val b = try {
                input.read()
            } catch (_: IOException) {
                // В канале Bluetooth завершился поток записи приложения: ждём следующую запись.
                if (!piped) return
                try { Thread.sleep(50) } catch (_: InterruptedException) { return }
                continue
            }
            if (b < 0) return
            // Байт вне печатного ASCII портит строку: адаптер отвечает '?'.
            val ends = b == '\r'.code || b !in 32..126 && b != '\n'.code
            if (b !in 32..126 && b != '\r'.code && b != '\n'.code) bad = true
            if (!ends) {
                if (b != '\n'.code) sb.append(b.toChar())
                continue
            }
            val text = sb.toString().trim()
            sb.setLength(0)
            val eol = if (linefeeds) "\r\n" else "\r"
            val reply = StringBuilder()
            if (bad) {
                reply.append("?").append(eol)
            } else {
                if (echo) reply.append(text).append(eol)
                answer(text).forEach { reply.append(it).append(eol) }
            }
            bad = false
            reply.append(eol).append('>')
            try {
                output.write(reply.toString().toByteArray(Charsets.US_ASCII))
                output.flush()
            } catch (_: IOException) {
                return
            }
        }
    }
}
