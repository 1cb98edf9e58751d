/*
 * Declares a file-private UUID constant, parsed once from its canonical text form.
 */
package ru.garnono.ecu.data

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** SPP UUID — жёстко, не из getUuids() */
private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Bluetooth SPP клиент.
 *
 * Транспорт: классический Serial Port Profile (RFCOMM) по фиксированному SPP UUID.
 *
 * Потоковая модель:
 *  1. InputStream.read(buffer) → сырые байты в FrameReader
 *  2. Каждый валидный кадр телеметрии → StateFlow<Telemetry>
 *  3. Прочие кадры (ответы на команды) → SharedFlow<Pair<Byte, ByteArray>>
 */
class BluetoothRepository(private val context: Context) {

    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var readJob: Job? = null
    // SupervisorJob keeps one failed read coroutine from cancelling the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Взаимоисключение записи и закрытия потоков: параллельная запись
     *  в OutputStream иначе перемешивает байты кадров. */
    private val writeLock = Any()

    // The lambdas read _telemetry, _responses and telemetryFrames, which are declared below. They
    // run only from feed() after construction, when those fields exist.
    private val reader = FrameReader(
        onFrame = { cmd, payload ->
            // cmd 0x00 — кадр телеметрии
            if (cmd == 0.toByte()) {
                val t = Protocol.parseTelemetry(payload)
                if (t != null) {
                    telemetryFrames++
                    _telemetry.value = t
                } else {
                    AppLogger.warn("ECU", "Кадр телеметрии не разобран:" +
                        "size=${payload.size}")
                }
                // Каждый 50-й кадр телеметрии — снапшот значений ECU в лог.
                if (telemetryFrames % 50 == 1) {
                    AppLogger.debug("ECU", "Телеметрия #$telemetryFrames: " +
                        "rpm=${t?.rpm} map=${t?.mapKpa} ect=${t?.ectC} " +
                        "tps=${t?.tpsPercent} bat=${t?.batteryV} " +
                        "fw=0x${t?.fwVersion?.toString(16)}")
                }
            } else {
                // Остальные кадры — ответы на команды, отдаются подписчикам
                _responses.tryEmit(cmd to payload)
                AppLogger.debug("ECU", "Ответ(cmd=0x" +
                    String.format("%02X", cmd.toInt() and 0xFF) + ", len=${payload.size})")
            }
        },
        onBadCrc = {
            AppLogger.warn("ECU", "Контрольная сумма кадра не совпала — возможен " +
                "неверный бод или помехи")
        }
    )

    /** Счётчик принятых валидных кадров телеметрии (для периодического лога). */
    private var telemetryFrames = 0

    // ───── Публичные потоки ─────
    private val _telemetry = MutableStateFlow(
        Telemetry()
    )
    val telemetry: StateFlow<Telemetry> = _telemetry.asStateFlow()

    // With 32 spare slots tryEmit does not suspend. A reply with no subscriber is dropped, and a
    // full buffer makes tryEmit return false, which is ignored.
    private val _responses = MutableSharedFlow<Pair<Byte, ByteArray>>(extraBufferCapacity = 32)
    val responses: SharedFlow<Pair<Byte, ByteArray>> = _responses.asSharedFlow()

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /** Последняя ошибка (для UI). */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** Диагностика входящего потока байт (для экрана дебага). */
    private val _stats = MutableStateFlow(BtStats())
    val stats: StateFlow<BtStats> = _stats.asStateFlow()

    /**
     * true, если до первого кадра телеметрии во входящем потоке распознан
     * ответ ELM327: блок только из печатного ASCII с приглашением '>'.
     * Флаг сбрасывается при новом подключении.
     */
    private val _elmDetected = MutableStateFlow(false)
    val elmDetected: StateFlow<Boolean> = _elmDetected.asStateFlow()

    val isBluetoothAvailable: Boolean get() = adapter != null

    @Suppress("MissingPermission")
    private fun hasConnectPermission(): Boolean {
        // Before Android 12, BLUETOOTH_CONNECT does not exist as a runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Спаренные устройства. */
    @Suppress("MissingPermission")
    fun bondedDevices(): List<BluetoothDevice> {
        if (!hasConnectPermission()) return emptyList()
        return try {
            adapter?.bondedDevices?.toList() ?: emptyList()
        } catch (e: SecurityException) {
            _lastError.value = "Нет доступа к Bluetooth"
            emptyList()
        }
    }

    /** Подключение к устройству по MAC. Возвращает Result для явной обработки ошибок. */
    @Suppress("MissingPermission")
    suspend fun connect(address: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Cancels the old read job and closes the old socket, so two readers never share reader
        // state.
        disconnect()
        _lastError.value = null
        AppLogger.log("BT", "Подключение к $address (SPP UUID $SPP_UUID)")
        if (adapter == null) {
            // These early returns leave lastError null. Only the caught exceptions below set it.
            return@withContext Result.failure(IllegalStateException("Bluetooth не поддерживается"))
        }
        if (!hasConnectPermission()) {
            return@withContext Result.failure(SecurityException("Разрешите Bluetooth в настройках"))
        }
        var created: BluetoothSocket? = null
        try {
            // Отменяем discovery перед соединением
            try { adapter.cancelDiscovery() } catch (_: SecurityException) {}

            // An invalid MAC throws IllegalArgumentException here, which is handled below.
            val device = adapter.getRemoteDevice(address)
            AppLogger.log("BT", "Устройство: ${device.name ?: "без имени"} ($address)")
            // Классический SPP сокет по жёстко заданному UUID
            val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
            created = s
            // Blocks until the RFCOMM link is up. The socket is kept in `created` first, so every
            // catch below can close it, and fields are assigned only after connect succeeds.
            s.connect()  // блокирующий вызов; при ошибке бросает IOException
            socket = s
            input = s.inputStream
            output = s.outputStream
            _connected.value = true
            // Сброс счётчиков нового соединения до старта чтения
            _stats.value = BtStats()
            reader.resetStats()
            telemetryFrames = 0
            _elmDetected.value = false
            AppLogger.log("BT", "Соединение установлено, ожидаем кадры от ECU")
            // Reading must start before the PING below, otherwise its reply could sit unread.
            // Stats and counters are reset just above, so the new reader never sees the previous
            // session's values.
            startReading(s.inputStream)
            // Авто-PING (команда 0x08): проверка, отвечает ли ECU на команды
            AppLogger.log("DIAG", "Авто-PING: проверяем, слышит ли ECU команды")
            sendCommand(Protocol.CMD_PING)
            Result.success(Unit)
        } catch (e: IOException) {
            try { created?.close() } catch (_: IOException) {}
            _lastError.value = "Ошибка подключения: ${e.message}"
            AppLogger.error("BT", "Ошибка подключения: ${e.message}")
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            // невалидный MAC
            try { created?.close() } catch (_: IOException) {}
            _lastError.value = "Неверный адрес устройства"
            AppLogger.error("BT", "Неверный адрес устройства: ${e.message}")
            Result.failure(e)
        } catch (e: SecurityException) {
            try { created?.close() } catch (_: IOException) {}
            _lastError.value = "Нет разрешения Bluetooth"
            AppLogger.error("BT", "Нет разрешения Bluetooth")
            Result.failure(e)
        }
    }

    /** Запуск корутины чтения входящего потока (предыдущая отменяется). */
    private fun startReading(stream: InputStream) {
        readJob?.cancel()
        readJob = scope.launch {
            AppLogger.log("RX", "Чтение потока начато")
            // Читаем блоками и передаём в FrameReader по байту
            // (FrameReader — конечный автомат, фрагментация не важна).
            val buf = ByteArray(512)
            try {
                while (true) {
                    // A blocking read ignores coroutine cancellation. disconnect() closes the
                    // stream, which makes read throw IOException and ends the loop.
                    val n = stream.read(buf)
                    if (n < 0) break
                    for (i in 0 until n) reader.feed(buf[i])

                    // Авто-детект ELM327: пока нет телеметрии, блок из печатного
                    // ASCII с приглашением '>' означает OBD-адаптер, а не OKA ECU.
                    if (!_elmDetected.value
                        && telemetryFrames == 0
                        && buf.take(n).any { (it.toInt() and 0xFF) == '>'.code }
                        && buf.take(n).all { b -> // только печатный ASCII и переводы строк
                            val v = b.toInt() and 0xFF
                            (v == '\r'.code || v == '\n'.code) || v in 32..126
                        }) {
                        _elmDetected.value = true
                        AppLogger.error("DIAG",
                            "Подключено устройство ELM327 (ответ '?' и приглашение '>'), " +
                            "а не блок OKA ECU. Выберите HC-05 в настройках или " +
                            "переключите источник на ELM327.")
                    }

                    // Счётчики реально принятых байт — в UI (диагностика транспорта)
                    val hex = buf.copyOfRange(0, minOf(n, 16))
                        .joinToString(" ") { String.format("%02X", it) }
                    val s = _stats.value
                    val st = s.copy(
                        bytes = s.bytes + n, reads = s.reads + 1,
                        frames = reader.framesOk, crcErrors = reader.badCrc,
                        hex
                    )
                    _stats.value = st
                    // Лог: первые 8 блоков + каждый 100-й (не засоряем)
                    if (st.reads <= 8 || st.reads % 100L == 0L) {
                        AppLogger.debug("RX", "read#${st.reads} bytes=$n " +
                            "total=${st.bytes} frames=${st.frames} " +
                            "crcErr=${st.crcErrors} hex=$hex")
                    }
                }
            } catch (e: IOException) {
                // обрыв соединения или закрытие потока
                AppLogger.warn("RX", "Поток закрыт (IOException)")
            } finally {
                // This runs on EOF, IOException and cancellation, so the flag drops however
                // reading stops.
                _connected.value = false
                AppLogger.log("RX", "Чтение потока остановлено")
            }
        }
    }

    /**
     * Отправка команды ECU.
     * Запись и flush выполняются под writeLock.
     */
    fun sendCommand(cmd: Byte, data: ByteArray = ByteArray(0)) {
        val frame = Protocol.buildCommand(cmd, data)
        AppLogger.debug("TX", "Команда 0x" + String.format("%02X", cmd.toInt() and 0xFF) +
            ": " + frame.joinToString(" ") { String.format("%02X", it) })
        // This shares the lock with disconnect(), so streams are not closed in the middle of a
        // frame. If output is null the command is skipped without error.
        synchronized(writeLock) {
            try {
                output?.write(frame)
                output?.flush()
            } catch (e: IOException) {
                // Only the flag is cleared here. The read coroutine keeps running until its own
                // read fails.
                _connected.value = false
                AppLogger.error("TX", "Ошибка записи команды — соединение потеряно")
            }
        }
    }

    fun disconnect() {
        AppLogger.log("BT", "disconnect()")
        readJob?.cancel()
        readJob = null
        synchronized(writeLock) {
            try { output?.close() } catch (_: IOException) {}
            try { input?.close() } catch (_: IOException) {}
            try { socket?.close() } catch (_: IOException) {}
            output = null; input = null; socket = null
        }
        _connected.value = false
    }

    fun release() {
        disconnect()
        // After this, launch on the cancelled scope starts nothing, so connect cannot resume
        // reading.
        scope.cancel()
    }
}
