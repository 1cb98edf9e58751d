package ru.garnono.ecu.data

import java.io.IOException
import java.io.InputStream
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** UUID последовательного порта Bluetooth (SPP) для адаптера ELM327. */
internal val ELM_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/**
 * Читает поток адаптера построчно в repository.lines; '>' (приглашение ELM327) добавляется отдельной строкой.
 * По завершении чтения соединение помечается как разорванное.
 */
internal fun CoroutineScope.readStream(stream: InputStream, repository: Elm327Repository) {
    val buf = ByteArray(1024)
    val sb = StringBuilder()
    try {
        // isActive is checked only between reads, so cancellation waits until a blocking read
        // returns.
        while (isActive) {
            val n = stream.read(buf)
            if (n < 0) break
            for (i in 0 until n) {
                // Each byte becomes one char, so only single-byte text arrives intact.
                val c = buf[i].toInt().toChar()
                // Only '\n' ends a line and blank lines are dropped. '>' discards any unfinished
                // text before it.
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
