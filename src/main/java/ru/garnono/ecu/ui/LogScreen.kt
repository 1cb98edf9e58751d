/*
 * A Compose screen for diagnosing the data link. It reads the shared log, link statistics, the
 * active data source and the elm adapter state as state flows, and recomposes when any of them
 * changes. The top buttons copy the log text to the clipboard, save it through the system document
 * picker, clear it, or send a ping command. A status card then explains what the counters mean for
 * the current source, and a scrolling list shows the log entries.
 */
package ru.garnono.ecu.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.AppLogger
import ru.garnono.ecu.data.DataSource
import ru.garnono.ecu.data.Protocol
import ru.garnono.ecu.ui.theme.accentGreen
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.accentRed
import ru.garnono.ecu.ui.theme.surfaceDark

@Composable
fun LogScreen() {
    // Each flow is collected separately, so a change in any one of them recomposes the screen. The
    // card below reads stats in one branch and the elm values in the other.
    val entries by AppLogger.entries.collectAsState()
    val stats by AppContainer.bluetooth.stats.collectAsState()
    val source by AppContainer.source.collectAsState()
    val elmConnected by AppContainer.elm.connected.collectAsState()
    val elmError by AppContainer.elm.lastError.collectAsState()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // The scope belongs to this composition, so the coroutine that saves the file runs in it
    // rather than on a global scope.
    val scope = rememberCoroutineScope()
    // Writes the log to the document the user picked, off the main thread
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) { saveLog(context, uri) }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each button has weight 1f inside its row, so every row splits evenly into two halves.
        // maxLines = 1 with an ellipsis keeps long labels from wrapping and changing the row
        // height.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The clipboard gets the full log text as it is at the moment of the tap. Entries
                // logged later are not included until the user copies again.
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(AppLogger.text()))
                        AppContainer.notify("Лог скопирован — вставьте в сообщение")
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Скопировать лог", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The format yyyyMMdd-HHmmss gives 8 date digits, a dash and 6 time digits. That
                // makes a 15-character stamp, so a name taken in the same second repeats. The
                // picker only proposes this name, and the user can change it.
                OutlinedButton(
                    onClick = {
                        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault()).format(Date())
                        saveLauncher.launch("oka-debug-$stamp.txt")
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Сохранить в файл", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { AppLogger.clear() },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Очистить", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The ping goes out through the bluetooth link, and a DIAG entry tells the user
                // which reply byte to look for in the log. The button is enabled only while the
                // source is DataSource.OKA_ECU, because the elm source does not use this command.
                OutlinedButton(
                    onClick = {
                        AppContainer.bluetooth.sendCommand(Protocol.CMD_PING)
                        AppLogger.log("DIAG", "Отправлен PING — ждём ответ 0x80 в логе")
                    },
                    modifier = Modifier.weight(1f),
                    enabled = source == DataSource.OKA_ECU,
                ) {
                    Text("Пинг Arduino", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceDark),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The card shows link counters for DataSource.OKA_ECU. For any other source it
                // shows the elm adapter state.
                if (source == DataSource.OKA_ECU) {
                    Text(
                        text = "ARDUINO ECU · принято ${stats.bytes} байт · ${stats.frames} кадров · CRC-ошибок ${stats.crcErrors}",
                        color = if (stats.frames > 0) accentGreen else accentOrange,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The checks run in order and there is no else branch. With zero bytes, only
                    // the wiring hint shows, even if crcErrors is nonzero. With bytes received and
                    // no CRC errors, no hint shows at all.
                    when {
                        stats.bytes == 0L -> Text(
                            "Байтов нет: проверьте, что HC-05 подключён к D8/D9 (не к D0/D1), " +
                                "TX модуля → D8 напрямую, RX модуля → D9 через делитель 1k/2k, " +
                                "скорость 38400 бод, модуль не в AT-режиме, Arduino запитана.",
                            color = accentRed,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        stats.crcErrors > 0 -> Text(
                            "Есть ошибки CRC — почти всегда несовпадение скорости: AT+UART=38400,0,0",
                            color = accentRed,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                } else {
                    Text(
                        text = "ELM327 · OBD-II · ${if (elmConnected) "адаптер подключён" else "адаптер не подключён"}",
                        color = if (elmConnected) accentGreen else accentOrange,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The last error is shown whenever it is non-null, whether or not the adapter
                    // is currently connected.
                    elmError?.let {
                        Text(it, color = accentRed, style = MaterialTheme.typography.labelSmall)
                    }
                    // The hint about connecting in settings appears only while the adapter is
                    // disconnected.
                    if (!elmConnected) {
                        Text(
                            "Подключите OBD-II адаптер в «Настройках» → «ELM327 · OBD-II».",
                            color = Color(0xFF8FA0B2),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        Text(
            text = "События Bluetooth, кадры, ошибки CRC и первые байты потока; " +
                "в режиме ELM327 — команды и ответы OBD-II. Если данные не идут — скопируйте лог после попытки подключения.",
            color = Color(0xFF8FA0B2),
            style = MaterialTheme.typography.labelSmall,
        )

        // fillMaxSize here takes whatever height the buttons, card and caption leave over, so the
        // list scrolls within that space.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(surfaceDark, RoundedCornerShape(10.dp)),
        ) {
            // asReversed gives a reversed view of the list without copying it, so the last entry
            // in the list is drawn first. If the logger appends, the newest line is at the top.
            items(entries.asReversed()) { entry ->
                Text(
                    text = "${entry.time} ${entry.tag}: ${entry.message}",
                    color = accentGreen,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
    }
}

/** Записать журнал в документ, выбранный пользователем, как архив прошивки в saveFirmwareZip. */
private fun saveLog(context: Context, uri: Uri) {
    // The log text is read when the write runs on the IO dispatcher, not when the picker opened.
    // If openOutputStream returns null, nothing is written and no message is shown. use closes the
    // stream after the write. toByteArray encodes the text as UTF-8.
    context.contentResolver.openOutputStream(uri)?.use { it.write(AppLogger.text().toByteArray()) }
}
