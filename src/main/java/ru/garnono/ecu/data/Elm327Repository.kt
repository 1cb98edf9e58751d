/*
 * Connects to an ELM327 adapter over a Bluetooth RFCOMM socket or a TCP socket, then runs a reader
 * coroutine that splits incoming bytes into lines in a shared queue, and a poll coroutine that
 * sends OBD requests through query. query runs every exchange under commandMutex: it clears the
 * queue, writes the command and collects lines until the '>' prompt or a 1200 ms deadline. Both
 * connect methods call disconnect, then attach, then initScanner. initScanner resets the adapter,
 * reads the protocol, VIN and ECU name, takes a fault snapshot with refresh, and only then starts
 * polling. Results reach callers through StateFlows, and disconnect and release tear down the jobs
 * and sockets.
 */
package ru.garnono.ecu.data

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** UUID последовательного порта Bluetooth (SPP) для адаптера ELM327. */
internal val ELM_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Читает поток адаптера построчно в repository.lines; '>' (приглашение ELM327) добавляется отдельной строкой.
 * По завершении чтения соединение помечается как разорванное.
 */
internal fun CoroutineScope.readStream(stream: InputStream, repository: Elm327Repository) {
    // Reads up to 1024 bytes per call, and sb carries the unfinished line across reads, so a line
    // split between two reads is still joined.
    val buf = ByteArray(1024)
    val sb = StringBuilder()
    try {
        while (isActive) {
            val n = stream.read(buf)
            // read returns -1 at end of stream, which ends the loop; an IOException ends it too,
            // and in both cases finally sets connected to false.
            if (n < 0) break
            for (i in 0 until n) {
                // '\r' is dropped, '\n' closes a trimmed non-empty line, and '>' queues the prompt
                // on its own and resets the buffer.
                val c = buf[i].toInt().toChar()
                when (c) {
                    '\n' -> { val l = sb.toString().trim(); if (l.isNotEmpty()) repository.lines.add(l); sb.setLength(0) }
                    '\r' -> {}
                    '>' -> { repository.lines.add(">"); sb.setLength(0) }
                    else -> sb.append(c)
                }
            }
        }
    } catch (e: IOException) {
    } finally { repository._connected.value = false }
}

/**
 * Драйвер ELM327: подключение по Bluetooth или WiFi, опрос живых PID,
 * коды ошибок (Mode 03/07/0A), freeze frame, статус MIL, VIN и имя ЭБУ.
 */
class Elm327Repository(private val context: Context) {

    /**
     * Null on devices without Bluetooth, in which case connectBluetooth fails before opening any
     * socket.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * SupervisorJob keeps a failure in the reader or the poll coroutine from cancelling the other
     * one; release cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var socket: BluetoothSocket? = null
    private var wifiSocket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    /**
     * query writes under this lock and disconnect closes and clears the streams under it, so a
     * write and a close never overlap.
     */
    private val lock = Any()

    /**
     * Filled by the reader coroutine and drained by query; a ">" entry marks the end of one
     * adapter reply.
     */
    internal val lines = ConcurrentLinkedQueue<String>()
    private var readerJob: Job? = null
    private var pollJob: Job? = null

    // Последние значения опрошенных PID, ключ — PID-код («0C», «0D», …).
    private val liveMap = LinkedHashMap<String, ObdLiveValue>()

    /** Один mutex на любой ELM-запрос: команды и ответы
     *  разных запросов не перемешиваются. */
    private val commandMutex = Mutex()

    /**
     * Set true by attach and false by disconnect; refresh does nothing and the poll loop exits
     * while it is false.
     */
    internal val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _telemetry = MutableStateFlow(Telemetry())
    val telemetry: StateFlow<Telemetry> = _telemetry.asStateFlow()

    private val _info = MutableStateFlow(ElmInfo())
    val info: StateFlow<ElmInfo> = _info.asStateFlow()

    private val _extra = MutableStateFlow(ElmExtra())
    val extra: StateFlow<ElmExtra> = _extra.asStateFlow()

    private val _live = MutableStateFlow<List<ObdLiveValue>>(emptyList())
    val live: StateFlow<List<ObdLiveValue>> = _live.asStateFlow()

    private val _snapshot = MutableStateFlow(ObdSnapshot())
    val snapshot: StateFlow<ObdSnapshot> = _snapshot.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    // ---- Подключение -------------------------------------------------

    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Failures before the socket is created (no adapter, no permission) return at once. Failures
     * while connecting or initialising are logged, stored in lastError and followed by disconnect.
     */
    suspend fun connectBluetooth(address: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            disconnect()
            _lastError.value = null
            AppLogger.log("ELM", "Подключение по Bluetooth к $address")
            val bt = adapter ?: return@withContext Result.failure(
                IllegalStateException("Bluetooth недоступен"))
            if (!hasBluetoothPermission()) return@withContext Result.failure(
                SecurityException("Разрешите Bluetooth в настройках"))
            try {
                try {
                    // A SecurityException here is swallowed, so a missing scan permission does not
                    // stop the connect.
                    bt.cancelDiscovery()
                } catch (e: SecurityException) {
                }
                val s = bt.getRemoteDevice(address).createRfcommSocketToServiceRecord(ELM_SPP_UUID)
                s.connect()
                // The reader must start before initScanner, because every query waits for lines
                // that only the reader produces.
                attach(s, s.inputStream, s.outputStream)
                socket = s
                initScanner()
                Result.success(Unit)
            } catch (e: Exception) {
                AppLogger.error("ELM", "Ошибка Bluetooth: ${e.message}")
                _lastError.value = "ELM327: ${e.message}"
                disconnect()
                Result.failure(e)
            }
        }

    suspend fun connectWifi(host: String, port: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            disconnect()
            _lastError.value = null
            AppLogger.log("ELM", "Подключение по WiFi к $host:$port")
            try {
                val s = Socket()
                // The TCP connect throws after 4000 ms without an answer, which the catch below
                // turns into a failure.
                s.connect(InetSocketAddress(host, port), 4000)
                attach(null, s.getInputStream(), s.getOutputStream())
                wifiSocket = s
                initScanner()
                Result.success(Unit)
            } catch (e: Exception) {
                AppLogger.error("ELM", "Ошибка WiFi: ${e.message}")
                _lastError.value = "ELM327 WiFi: ${e.message}"
                disconnect()
                Result.failure(e)
            }
        }

    /**
     * Clears lines and cached PID values from any earlier session, then sets connected to true
     * before initScanner runs. Without that, refresh would return early and the poll loop would
     * exit at once.
     */
    private fun attach(btSocket: BluetoothSocket?, streamIn: InputStream, streamOut: OutputStream) {
        socket = btSocket
        input = streamIn
        output = streamOut
        lines.clear()
        liveMap.clear()
        _live.value = emptyList()
        _connected.value = true
        startReader(streamIn)
    }

    /** Читает поток адаптера и делит его на строки по '\r' и '>'.
     *  Приглашение '>' кладётся в очередь отдельной строкой. */
    private fun startReader(stream: InputStream) {
        readerJob?.cancel()
        readerJob = scope.launch {
            val buf = StringBuilder()
            val chunk = ByteArray(256)
            try {
                while (isActive) {
                    val n = stream.read(chunk)
                    if (n < 0) break
                    for (idx in 0 until n) {
                        // Masking with 0xFF maps each byte to a char code from 0 to 255.
                        when (val c = (chunk[idx].toInt() and 0xFF).toChar()) {
                            '\r', '\n', '>' -> {
                                val line = buf.toString().trim()
                                if (line.isNotEmpty()) lines.add(line)
                                buf.setLength(0)
                                if (c == '>') lines.add(">")
                            }
                            else -> buf.append(c)
                        }
                    }
                }
            } catch (e: IOException) {
            }
        }
    }

    // ---- Обмен с адаптером (строго последовательно) -----------------

    private suspend fun query(command: String, hexOnly: Boolean = true): String? =
        withContext(Dispatchers.IO) {
            // The mutex spans the whole write-and-collect cycle, so the poll loop, refresh and
            // clearDtcs never read each other's replies.
            commandMutex.withLock {
                // With no open stream, either before connecting or after disconnect, the result is
                // null without waiting.
                val out = output ?: return@withLock null
                synchronized(lock) {
                    // Drops leftover lines from an earlier reply before the command goes out.
                    lines.clear()
                    try {
                        out.write((command + "\r").toByteArray())
                        out.flush()
                    } catch (e: IOException) {
                    }
                }
                val buf = StringBuilder()
                // Each command gets up to 1200 ms; with no '>' prompt, a query takes the full
                // time.
                val deadline = System.currentTimeMillis() + 1200
                while (System.currentTimeMillis() < deadline && isActive) {
                    val line = lines.poll()
                    // When the queue is empty, the loop waits 6 ms and checks again.
                    if (line == null) { delay(6); continue }
                    if (line == ">") break
                    val upper = line.uppercase()
                    // Status and echo lines carry no data; a reply made only of them ends as null.
                    if (upper.startsWith("STOPPED") || upper.contains("NO DATA") ||
                        upper.startsWith("SEARCHING") || upper.startsWith("BUS INIT") ||
                        upper == "OK" || upper.startsWith("AT")) continue
                    // В hex-режиме пропускаем всё, кроме строк из hex-байтов
                    if (hexOnly && !upper.matches(Regex("[0-9A-F ]+"))) continue
                    // Kept lines are joined with single spaces, so a multi-line reply becomes one
                    // token string for hexTokens.
                    buf.append(upper).append(' ')
                }
                buf.toString().trim().ifEmpty { null }
            }
        }

    /**
     * ATZ resets the adapter; the 400 ms pause and the clear after it discard the reset output.
     * The next commands turn echo off, linefeeds off, spaces on (needed because hexTokens splits
     * on whitespace) and headers off, enable adaptive timing and select automatic protocol
     * detection.
     */
    private suspend fun initScanner() {
        query("ATZ"); delay(400)
        lines.clear()
        for (cmd in listOf("ATE0", "ATL0", "ATS1", "ATH0", "ATAT1", "ATSP0")) {
            query(cmd); delay(60)
        }
        // The ATDP reply is text, so hexOnly is off; an empty reply becomes the placeholder.
        val protocol = query("ATDP", hexOnly = false)?.trim().orEmpty().ifEmpty { "не определён" }
        // Removes the "41 00" echo of the request and keeps the PID support bytes as hex text.
        val pids = query("0100")?.replace("41 00", "")?.trim().orEmpty()
        val vin = readVin()
        val ecuName = readEcuName()
        _info.value = ElmInfo(protocol, vin, pids, ecuName)
        AppLogger.log("ELM", "Сканер готов: $protocol · VIN $vin · $ecuName")
        // Полный снимок ошибок перед запуском опроса
        refresh()
        // Polling starts only after the first full snapshot, so the first telemetry cycle does not
        // race the fault reads.
        startPolling()
    }

    /** Mode 09 PID 02 — VIN как ASCII. Каждая пачка начинается с
     *  «49 02 NN», полезны байты с 3-го по 5-й. */
    private suspend fun readVin(): String {
        // For tokens "49 02 01 31 47 31", the chars come from tokens 3 to 5 (31, 47, 31), giving
        // "1G1", and the scan then moves 6 tokens ahead.
        val r = query("0902") ?: return "—"
        val sb = StringBuilder()
        val tokens = hexTokens(r)
        var i = 0
        while (i + 5 < tokens.size) {
            if (tokens[i] == "49" && tokens[i + 1] == "02") {
                for (k in (i + 3)..(i + 5)) {
                    sb.append(tokens[k].toInt(16).toChar())
                }
                i += 6
            } else i++
        }
        // A result shorter than 17 characters becomes the dash placeholder; a longer one is cut to
        // 17.
        return if (sb.length >= 17) sb.substring(0, 17) else "—"
    }

    /** Mode 09 PID 0A — ECU name. Многопакетный ответ. */
    private suspend fun readEcuName(): String {
        val r = query("090A") ?: return "—"
        val tokens = hexTokens(r)
        val sb = StringBuilder()
        var i = 0
        while (i + 3 < tokens.size) {
            if (tokens[i] == "49" && tokens[i + 1] == "0A") {
                // minOf keeps the index inside the list when the last packet is shorter than six
                // tokens.
                for (k in (i + 3)..minOf(i + 5, tokens.size - 1)) {
                    sb.append(tokens[k].toInt(16).toChar())
                }
                i += 6
            } else i++
        }
        return sb.toString().trim().ifEmpty { "—" }
    }

    /**
     * Keeps only two-character uppercase hex words, so words such as "SEARCHING" never become
     * bytes; query has already uppercased the text.
     */
    private fun hexTokens(s: String): List<String> =
        s.split(Regex("\\s+")).filter { it.length == 2 && it.all { c -> c in '0'..'9' || c in 'A'..'F' } }

    /** Достаёт [byteCount] байт, следующих за парой «режим PID»
     *  в ответе. Возвращает число из hex-слов. */
    private fun readPid(response: String?, mode: String, pid: String, byteCount: Int): Long? {
        // For "41 0C 1A F8" with mode 41, PID 0C and 2 bytes, the value is 0x1A shl 8 or 0xF8 =
        // 6904, which the 0C transform turns into 1726 rpm.
        if (response == null) return null
        val tokens = hexTokens(response)
        for (i in 0 until (tokens.size - 1)) {
            if (tokens[i] == mode && tokens[i + 1] == pid) {
                var value = 0L
                for (k in 0 until byteCount) {
                    val idx = i + 2 + k
                    // If the reply ends before byteCount bytes, the result is null rather than a
                    // partial value.
                    if (idx >= tokens.size) return null
                    value = (value shl 8) or tokens[idx].toLong(16)
                }
                return value
            }
        }
        return null
    }

    private suspend fun readMil(): Pair<Boolean, Int> {
        val r = query("0101")
        // For A = 0x83, bit 7 is set, so the MIL is on, and the low seven bits give a count of 3.
        val a = readPid(r, "41", "01", 1) ?: return false to 0
        return ((a.toInt() and 0x80) != 0) to (a.toInt() and 0x7F)
    }

    private suspend fun readDtcs(mode: String): List<ObdDtc> {
        // The reply byte is the mode plus 0x40; an unknown mode falls back to 43.
        val response = when(mode) {
            "03" -> "43"; "07" -> "47"; "0A" -> "4A"; else -> "43"
        }
        val group = when (mode) {
            "03" -> "Активные"
            "07" -> "Ожидающие"
            else -> "Постоянные"
        }
        val r = query(mode) ?: return emptyList()
        val tokens = hexTokens(r)
        val result = mutableListOf<ObdDtc>()
        var i = 0
        while (i < tokens.size) {
            if (tokens[i] == response && i + 1 < tokens.size) {
                var j = i + 1
                // The inner scan stops at the next reply byte, so several reply blocks in one
                // response are each decoded.
                while (j + 1 < tokens.size && tokens[j] != response) {
                    val hi = tokens[j].toInt(16)
                    val lo = tokens[j + 1].toInt(16)
                    // 00 00 pairs are padding and are skipped.
                    if (hi == 0 && lo == 0) { j += 2; continue }
                    // The top two bits pick the letter and the other 14 bits the digits. For
                    // example, hi 0x01 and lo 0x33 give P0133, and hi 0xC1 gives U0133.
                    val type = arrayOf("P", "C", "B", "U")[hi shr 6]
                    val digits = String.format("%02X%02X", hi and 0x3F, lo)
                    val code = type + digits
                    result.add(ObdDtc(code, DtcDictionary.describe(code), group))
                    j += 2
                }
                i = j
            } else i++
        }
        // Drops repeated codes within this mode; the same code can still appear under other groups
        // once refresh merges the modes.
        return result.distinctBy { it.code + it.group }
    }

    /** Режим 04 — стереть коды ошибок. Возвращает true при «44». */
    suspend fun clearDtcs(): Boolean {
        val r = query("04") ?: return false
        // Success means the reply contains "44", the mode 04 reply byte.
        val ok = r.contains("44")
        AppLogger.log("ELM", if (ok) "Коды ошибок очищены" else "Не удалось очистить коды")
        // Takes a new snapshot so that it shows the cleared state.
        if (ok) refresh()
        return ok
    }

    /** Полный снимок ошибок: активные + ожидающие + перманентные +
     *  freeze frame + статус MIL. */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        if (!_connected.value) return@withContext
        val (mil, count) = readMil()
        // Codes from all three modes share one list and are told apart by group.
        val active = readDtcs("03") + readDtcs("07") + readDtcs("0A")
        val freeze = mutableListOf<ObdLiveValue>()
        for (pid in FREEZE_PIDS) {
            val r = query("02${pid.code}")
            // Freeze-frame values are read like live ones, but with reply byte 42 instead of 41.
            val raw = readPid(r, "42", pid.code, pid.bytes)
            if (raw != null) freeze.add(ObdLiveValue(pid.code, pid.name,
                pid.transform(raw), pid.unit))
        }
        _snapshot.value = ObdSnapshot(
            live = _live.value,
            dtcs = active,
            freeze = freeze,
            milOn = mil,
            dtcCount = count,
            lastUpdateMs = System.currentTimeMillis()
        )
        AppLogger.debug("ELM", "Снимок OBD: ${active.size} кодов, MIL=$mil, PID=${_live.value.size}")
    }

    // ---- Опрос живых PID --------------------------------------------

    /** Каждый 5-й цикл опрашивает все PID, остальные — только основные
     *  (CORE_CODES). Обновляет liveMap и переконвертирует его
     *  в List<ObdLiveValue> для StateFlow. Каждые 75 циклов обновляется
     *  снимок ошибок. */
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            var cycle = 0
            while (isActive && _connected.value) {
                // Cycle 0 and every fifth cycle after it read all PIDs; the other cycles read only
                // CORE_CODES, and values from the last full cycle stay in liveMap.
                val pidsThisRound =
                    if (cycle % 5 == 0) LIVE_PIDS
                    else LIVE_PIDS.filter { CORE_CODES.contains(it.code) }
                for (pid in pidsThisRound) {
                    val resp = query("01${pid.code}")
                    val raw = readPid(resp, "41", pid.code, pid.bytes)
                    if (raw != null) {
                        liveMap[pid.code] = ObdLiveValue(pid.code, pid.name,
                            pid.transform(raw), pid.unit)
                    }
                }
                // LinkedHashMap keeps the order in which each PID first answered.
                _live.value = liveMap.values.toList()
                _snapshot.value = _snapshot.value.copy(live = _live.value)

                // A PID that has never answered reads as 0f; hasObdSpeed tells a real zero speed
                // apart from a missing one.
                val v = { code: String -> liveMap[code]?.value ?: 0f }
                _telemetry.value = Telemetry(
                    rpm = v("0C").toInt(),
                    mapKpa = v("0B"),
                    tpsPercent = v("11"),
                    iatC = v("0F"),
                    ectC = v("05"),
                    batteryV = v("42"),
                    speedObdKph = v("0D"),
                    hasObdSpeed = "0D" in liveMap
                )
                _extra.value = ElmExtra(
                    v("04"),
                    v("5E"),
                    v("1F").toInt()
                )
                // A full fault snapshot runs every 75 cycles, at 75, 150 and so on, skipping 0
                // because initScanner has just called refresh.
                if (cycle % 75 == 0 && cycle > 0) refresh()
                cycle++
                delay(80)
            }
        }
    }

    fun disconnect() {
        // The jobs are cancelled first, then the streams are closed under lock.
        pollJob?.cancel(); pollJob = null
        readerJob?.cancel(); readerJob = null
        synchronized(lock) {
            try { output?.close() } catch (e: IOException) {}
            try { input?.close() } catch (e: IOException) {}
            try { socket?.close() } catch (e: IOException) {}
            try { wifiSocket?.close() } catch (e: IOException) {}
            // With output null, any later query returns null at once.
            output = null; input = null; socket = null; wifiSocket = null
        }
        lines.clear()
        liveMap.clear()
        _live.value = emptyList()
        _connected.value = false
    }

    /**
     * After the scope is cancelled, new reader or poll coroutines launched in it do not run, so
     * the repository cannot be reconnected.
     */
    fun release() { disconnect(); scope.cancel() }

    companion object {
        /** PID'ы для регулярного опроса. */
        private val LIVE_PIDS = listOf(
            ObdPidDef("0C", "Обороты", "об/мин", 2) { it / 4f },
            ObdPidDef("0D", "Скорость", "км/ч", 1) { it.toFloat() },
            ObdPidDef("04", "Нагрузка двигателя", "%", 1) { it * 100f / 255f },
            ObdPidDef("05", "Темп. жидкости", "°C", 1) { it - 40f },
            ObdPidDef("0B", "Давление впуска", "кПа", 1) { it.toFloat() },
            ObdPidDef("0F", "Темп. впуска", "°C", 1) { it - 40f },
            ObdPidDef("11", "Положение дросселя", "%", 1) { it * 100f / 255f },
            ObdPidDef("42", "Напряжение АКБ", "В", 2) { it / 1000f },
            ObdPidDef("5E", "Расход топлива", "л/ч", 2) { it / 20f },
            ObdPidDef("0E", "Опережение зажигания", "°", 1) { it / 2f - 64f },
            ObdPidDef("0A", "Массовый расход воздуха", "г/с", 2) { it / 100f },
            ObdPidDef("2F", "Уровень топлива", "%", 1) { it * 100f / 255f },
            ObdPidDef("46", "Темп. окружающего", "°C", 1) { it - 40f },
            ObdPidDef("06", "Коррекция топлива кр.", "%", 1) { (it - 128) * 100f / 128f },
            ObdPidDef("07", "Коррекция топлива дл.", "%", 1) { (it - 128) * 100f / 128f },
            ObdPidDef("1F", "Время работы", "с", 2) { it.toFloat() },
        )
        /**
         * PIDs read on every cycle; the rest are refreshed only on every fifth cycle.
         */
        private val CORE_CODES = setOf("0C", "0D", "04", "05", "0B", "0F", "11", "42", "5E")

        /**
         * A subset of LIVE_PIDS, read in mode 02 by refresh.
         */
        private val FREEZE_PIDS = listOf(
            ObdPidDef("0C", "Обороты", "об/мин", 2) { it / 4f },
            ObdPidDef("0D", "Скорость", "км/ч", 1) { it.toFloat() },
            ObdPidDef("05", "Темп. жидкости", "°C", 1) { it - 40f },
            ObdPidDef("0B", "Давление впуска", "кПа", 1) { it.toFloat() },
            ObdPidDef("11", "Дроссель", "%", 1) { it * 100f / 255f },
        )
    }
}
