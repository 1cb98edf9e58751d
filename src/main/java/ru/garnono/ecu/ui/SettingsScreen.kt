/*
 * Renders the settings page as a vertical scroll of titled cards whose state comes from the
 * parameters. Each toggle, button and radio choice only calls its callback, and the caller feeds
 * the new state back in. The source value picks which connection card appears: for OKA_ECU the ECU
 * card with link statistics, otherwise the ELM327 card with Bluetooth and WiFi controls. The same
 * value also hides the demo switch outside OKA_ECU. Only the WiFi host and port text are held
 * locally.
 */
package ru.garnono.ecu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.garnono.ecu.data.BtStats
import ru.garnono.ecu.data.DataSource
import ru.garnono.ecu.data.ElmInfo
import ru.garnono.ecu.ui.theme.accentGreen
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.accentRed
import ru.garnono.ecu.ui.theme.surfaceDark

/**
 * Настройки: источник данных, сопряжённое устройство, подключение к ECU или адаптеру ELM327
 * (Bluetooth либо WiFi), диагностика канала, демо-режим, GPS и CSV-лог.
 */
@Composable
fun SettingsScreen(
    connected: Boolean,
    bonded: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onProbe: () -> Unit,
    stats: BtStats,
    gpsOk: Boolean,
    demo: Boolean,
    onToggleDemo: (Boolean) -> Unit,
    logging: Boolean,
    onToggleLogging: (Boolean) -> Unit,
    onChooseLogDir: () -> Unit,
    fwVersion: Int,
    lastError: String?,
    elmDetected: Boolean,
    source: DataSource,
    onSelectSource: (DataSource) -> Unit,
    elmConnected: Boolean,
    elmInfo: ElmInfo,
    elmError: String?,
    onElmConnect: (String) -> Unit,
    onElmTcpConnect: (String, Int) -> Unit,
    onElmDisconnect: () -> Unit,
) {
    // Адрес и порт WiFi-адаптера вводит пользователь; порт — только цифры.
    var host by remember { mutableStateOf("") }
    // Both fields live in remember, so they survive recomposition but start empty again once the
    // screen leaves composition; while either is empty the WiFi button stays disabled.
    var port by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        SettingsCard("ИСТОЧНИК ДАННЫХ") {
            SourceOption("ОКА ECU · Arduino", source == DataSource.OKA_ECU) { onSelectSource(DataSource.OKA_ECU) }
            SourceOption("ELM327 · OBD-II", source == DataSource.ELM327) { onSelectSource(DataSource.ELM327) }
        }

        SettingsCard("СОПРЯЖЁННЫЕ УСТРОЙСТВА") {
            // The hint appears only for an empty list, as before Bluetooth permissions are
            // granted, and the forEach below then renders nothing.
            if (bonded.isEmpty()) {
                Hint("Нет сопряжённых устройств: сопрягите модуль в настройках Android и выдайте разрешения (значок Bluetooth вверху).")
            }
            // Each pair is name then address; a row counts as selected when its address equals
            // selected, and the address is what onSelect receives and what is shown under the
            // name.
            bonded.forEach { (name, address) ->
                SourceOption(name, address == selected, address) { onSelect(address) }
            }
        }

        if (source == DataSource.OKA_ECU) {
            SettingsCard("ECU · HC-05") {
                // fwVersion is printed as at least two upper-case hex digits, so 18 gives
                // "прошивка 0x12" and 300 gives "0x12C".
                Text(
                    if (connected) "Подключено · прошивка 0x%02X".format(fwVersion) else "Нет соединения",
                    color = if (connected) accentGreen else Color(0xFF8FA0B2),
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onConnect) { Text("Подключиться") }
                    OutlinedButton(onClick = onDisconnect) { Text("Отключиться") }
                }
                OutlinedButton(onClick = onProbe) { Text("Проверить связь (PING)") }
                Hint("Принято ${stats.bytes} байт · чтений ${stats.reads} · кадров ${stats.frames} · CRC-ошибок ${stats.crcErrors}")
                // The raw-bytes line is skipped while lastHex is empty, and is set in monospace so
                // the hex columns line up.
                if (stats.lastHex.isNotEmpty()) {
                    Text(stats.lastHex, color = Color(0xFFC8D6E5), fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.labelSmall)
                }
                lastError?.let { Text(it, color = accentRed, style = MaterialTheme.typography.bodySmall) }
                if (elmDetected) {
                    Text(
                        "Ответил адаптер ELM327, а не блок OKA ECU. Выберите HC-05 или переключите источник на ELM327 · OBD-II.",
                        color = accentRed, style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            SettingsCard("АДАПТЕР ELM327") {
                Text(
                    if (elmConnected) "Адаптер подключён" else "Адаптер не подключён",
                    color = if (elmConnected) accentGreen else Color(0xFF8FA0B2),
                    style = MaterialTheme.typography.bodyMedium
                )
                // The button is disabled while no device is selected; when clicked, the let passes
                // the selected address to onElmConnect and does nothing if selected is null.
                Button(onClick = { selected?.let(onElmConnect) }, enabled = selected != null) {
                    Text("Подключить по Bluetooth")
                }
                // Whitespace is trimmed on every edit, so a host pasted with surrounding spaces is
                // stored without them and a field of only spaces stays empty.
                OutlinedTextField(
                    value = host, onValueChange = { host = it.trim() },
                    label = { Text("WiFi: адрес адаптера") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Non-digits are dropped and the result is cut to five characters, so typing
                // "35a000" keeps "35000", "123456" becomes "12345", and the field never holds more
                // than 99999.
                OutlinedTextField(
                    value = port, onValueChange = { v -> port = v.filter { it.isDigit() }.take(5) },
                    label = { Text("WiFi: порт") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // toInt only sees one to five digits here, because the button is enabled only
                    // when both fields are non-empty and the port filter admits digits alone.
                    Button(
                        onClick = { onElmTcpConnect(host, port.toInt()) },
                        enabled = host.isNotEmpty() && port.isNotEmpty()
                    ) { Text("Подключить по WiFi") }
                    OutlinedButton(onClick = onElmDisconnect) { Text("Отключить") }
                }
                Hint("Протокол: ${elmInfo.protocol}")
                Hint("VIN: ${elmInfo.vin}")
                // An empty PID string is shown as a dash, so the line never ends in a bare colon.
                Hint("Поддерживаемые PID: ${elmInfo.supportedPids.ifEmpty { "—" }}")
                Hint("Блок: ${elmInfo.ecuName}")
                elmError?.let { Text(it, color = accentRed, style = MaterialTheme.typography.bodySmall) }
            }
        }

        SettingsCard("ПРОЧЕЕ") {
            // The demo switch exists only for the ECU source; the GPS status and CSV logging rows
            // show for both sources.
            if (source == DataSource.OKA_ECU) SwitchRow("Демо-режим", demo, onToggleDemo)
            Text(
                if (gpsOk) "GPS: координаты доступны" else "GPS: ожидание сигнала или разрешения",
                color = if (gpsOk) accentGreen else Color(0xFF8FA0B2),
                style = MaterialTheme.typography.bodySmall
            )
            SwitchRow("Запись CSV-лога", logging, onToggleLogging)
            // AppRule answers this click as a create-document request, so the callback ends in
            // picking a file rather than a folder.
            OutlinedButton(onClick = onChooseLogDir) { Text("Выбрать файл CSV") }
        }
        // Запас снизу, чтобы уведомление не закрывало последнюю кнопку.
        Spacer(Modifier.height(60.dp))
    }
}

/**
 * Wraps content in a rounded dark card under a bold orange title; content runs in a ColumnScope,
 * so its children stack vertically with 6 dp spacing.
 */
@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceDark)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = accentOrange, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium)
            content()
        }
    }
}

// Строка выбора: источник данных или сопряжённое устройство (с адресом под именем).
@Composable
private fun SourceOption(text: String, selected: Boolean, detail: String? = null, onClick: () -> Unit) {
    // The whole row is the selectable target with radio-button semantics, and the RadioButton gets
    // a null onClick, so it only draws the state and a tap anywhere on the row fires onClick once.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            detail?.let { Hint(it) }
        }
    }
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row is toggleable and reports the flipped value to onChange, while the Switch with a
    // null handler only mirrors checked; the label text therefore carries the click action, which
    // AppRule.click needs when it finds "Демо-режим" by text.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onChange, role = Role.Switch),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Grey secondary text used for hints, counters and device addresses.
 */
@Composable
private fun Hint(text: String) {
    Text(text, color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
}
