/*
 * Renders the ELM327 diagnostic screen as one scrolling column built from five state flows of
 * AppContainer.elm. Each flow is collected as Compose state, so every emission recomposes the
 * screen with the latest values. The top card shows link status and adapter info, followed by
 * action buttons, live values laid out two per row, stored trouble codes and freeze-frame entries,
 * each falling back to EmptyCard when its list is empty. Reading codes and clearing them are
 * launched as coroutines in the composition's scope, and clearing first goes through a
 * confirmation dialog held in local state. The copy button passes the current values to
 * buildReport, which turns them into plain text for the clipboard.
 */
package ru.garnono.ecu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.ElmInfo
import ru.garnono.ecu.data.ObdDtc
import ru.garnono.ecu.data.ObdLiveValue
import ru.garnono.ecu.data.ObdSnapshot
import ru.garnono.ecu.ui.theme.accentCyan
import ru.garnono.ecu.ui.theme.accentGreen
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.accentRed
import ru.garnono.ecu.ui.theme.surfaceDark
import ru.garnono.ecu.ui.theme.surfaceDark2

// Экран самодиагностики через ELM327: состояние связи, онлайн-данные,
// коды неисправностей, стоп-кадр, копирование отчёта и сброс кодов.
@Composable
fun ObdScreen() {
    // Each collectAsState subscription lives as long as ObdScreen stays in composition, and the
    // values read below are whatever the flows held at the last recomposition.
    val connected by AppContainer.elm.connected.collectAsState()
    val live by AppContainer.elm.live.collectAsState()
    val snapshot by AppContainer.elm.snapshot.collectAsState()
    val info by AppContainer.elm.info.collectAsState()
    val lastError by AppContainer.elm.lastError.collectAsState()
    // This scope is bound to the composition, so a launched read or clear is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Drives the confirmation dialog; remember keeps it across recompositions but not across
    // configuration changes, so recreating the activity closes the dialog.
    var confirmClear by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Статус связи и VIN
        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (connected) "● ELM327 · OBD-II" else "○ ELM327 не подключён",
                        style = MaterialTheme.typography.titleMedium,
                        color = if (connected) accentGreen else Color(0xFF8FA0B2),
                        fontWeight = FontWeight.Bold,
                    )
                    // The weighted spacer takes all free width, pushing the CHECK ENGINE label to
                    // the right edge of the row.
                    Spacer(Modifier.weight(1f))
                    // The lamp label depends only on snapshot.milOn and is not gated by connected.
                    if (snapshot.milOn) {
                        Text("CHECK ENGINE", style = MaterialTheme.typography.labelSmall,
                            color = accentRed, fontWeight = FontWeight.Bold)
                    }
                }
                InfoLine("Протокол", info.protocol)
                InfoLine("VIN", info.vin)
                InfoLine("Блок", info.ecuName)
                InfoLine("Кодов неисправностей", "${snapshot.dtcCount}")
                // The error line appears only while lastError is non-null.
                lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = accentRed) }
                if (!connected) {
                    Text(
                        "Подключите адаптер ELM327 в разделе «Настройки» → «Источник данных» → ELM327 · OBD-II.",
                        style = MaterialTheme.typography.bodySmall, color = accentOrange,
                    )
                }
            }
        }

        // Действия
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Button(
                    onClick = { scope.launch { refreshElm() } },
                    modifier = Modifier.weight(1f),
                    enabled = connected,
                ) { Text("Считать коды") }
                // Copying stays enabled without a link, so the report then holds whatever live,
                // snapshot and info currently contain.
                OutlinedButton(
                    onClick = { clipboard.setText(AnnotatedString(buildReport(live, snapshot, info))) },
                    modifier = Modifier.weight(1f),
                ) { Text("Скопировать отчёт") }
            }
            // This button only opens the dialog; the clear itself is launched from the dialog's
            // confirm button.
            OutlinedButton(
                onClick = { confirmClear = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = connected,
            ) { Text("Сбросить коды и стоп-кадр") }
        }

        // Онлайн-данные
        Text("ПОТОКОВЫЕ ДАННЫЕ", style = MaterialTheme.typography.labelMedium,
            color = accentOrange, fontWeight = FontWeight.Bold)
        if (live.isEmpty()) {
            // The message tells apart a connected adapter with no PID answers yet from having no
            // link at all.
            EmptyCard(if (connected) "Опрос PID ещё не начался или нет ответа от блока" else "Нет подключения")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked(2) pairs values into rows, so five values give rows of 2, 2 and 1.
                live.chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        pair.forEach { v -> ObdValueCard(v, Modifier.weight(1f)) }
                        // For an odd last item the spacer takes the empty half, so the lone card
                        // keeps the same width as cards in full rows instead of stretching across.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // Коды неисправностей
        Text("КОДЫ НЕИСПРАВНОСТЕЙ", style = MaterialTheme.typography.labelMedium,
            color = accentOrange, fontWeight = FontWeight.Bold)
        if (snapshot.dtcs.isEmpty()) {
            EmptyCard("Кодов неисправностей не обнаружено")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                snapshot.dtcs.forEach { dtc -> DtcRow(dtc) }
            }
        }

        // Стоп-кадр
        Text("СТОП-КАДР (FREEZE FRAME)", style = MaterialTheme.typography.labelMedium,
            color = accentOrange, fontWeight = FontWeight.Bold)
        if (snapshot.freeze.isEmpty()) {
            EmptyCard("Стоп-кадр отсутствует")
        } else {
            Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Value and unit are joined with a space, so an empty unit leaves a trailing
                    // space.
                    snapshot.freeze.forEach { InfoLine(it.name, "${it.value} ${it.unit}") }
                }
            }
        }
    }

    if (confirmClear) {
        // Tapping outside or pressing Отмена only resets the flag; on confirm the flag is reset
        // before clearDtcsAndNotify is launched, so the dialog closes without waiting for the
        // result.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Сбросить коды?") },
            text = {
                Text("Команда 04 удалит коды неисправностей и стоп-кадр из блока управления. " +
                    "Контрольная лампа погаснет, а мониторы готовности сбросятся. Это безопасная команда, " +
                    "но файл прошивки при этом не трогается.")
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    scope.launch { clearDtcsAndNotify() }
                }) { Text("Сбросить") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Отмена") } },
        )
    }
}

@Composable
private fun ObdValueCard(v: ObdLiveValue, modifier: Modifier) {
    // The fixed 76 dp height keeps both cards in a row equal, so a long name cannot make one card
    // taller than its neighbour.
    Card(modifier = modifier.height(76.dp), shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceDark2)) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Text(v.name, style = MaterialTheme.typography.labelSmall, color = Color(0xFF8FA0B2))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    when {
                        // Decimal places shrink as magnitude grows: 1234.4 shows as 1234, 12.34 as
                        // 12.3, 3.14159 as 3.14. Negative values fall through to the last branch
                        // and keep two decimals. format uses the default locale, so the decimal
                        // separator may be a comma.
                        v.value >= 100 -> "%.0f".format(v.value)
                        v.value >= 10 -> "%.1f".format(v.value)
                        else -> "%.2f".format(v.value)
                    },
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                    color = accentCyan,
                )
                Spacer(Modifier.width(6.dp))
                Text(v.unit, style = MaterialTheme.typography.labelSmall, color = Color(0xFF8FA0B2))
            }
        }
    }
}

@Composable
private fun DtcRow(d: ObdDtc) {
    // The code sits on the left with fixed end padding, while description and group stack in the
    // weighted column, so a long description wraps beside the code instead of pushing it off the
    // row.
    Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(d.code, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = accentRed, modifier = Modifier.padding(end = 12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(d.description, style = MaterialTheme.typography.bodySmall, color = Color.White)
                Text(d.group, style = MaterialTheme.typography.labelSmall, color = Color(0xFF8FA0B2))
            }
        }
    }
}

@Composable
private fun EmptyCard(text: String) {
    Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
        // fillMaxWidth makes placeholder cards span the full width like the list cards they
        // replace.
        Text(text, modifier = Modifier.fillMaxWidth().padding(14.dp),
            color = Color(0xFF8FA0B2), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // SpaceBetween pins the label to the left and the value to the right; both are plain strings,
    // so callers must format numbers and units themselves.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = Color(0xFF8FA0B2))
        Text(value, style = MaterialTheme.typography.bodySmall, color = Color.White)
    }
}

/**
 * Sections follow the on-screen order. Live values are written through string templates rather
 * than the rounded card format, so the report keeps full precision, for example 3.14159 stays
 * 3.14159.
 */
private fun buildReport(
    live: List<ObdLiveValue>, snap: ObdSnapshot, info: ElmInfo,
): String = buildString {
    append("ELM327 OBD-II отчёт · ")
    // The timestamp is taken at copy time, in the device's default locale and time zone, not at
    // the time the data were read.
    append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
    append("\n")
    append("Протокол: ${info.protocol}\nVIN: ${info.vin}\nБлок: ${info.ecuName}\n")
    append("CHECK ENGINE: ${if (snap.milOn) "ВКЛ" else "ВЫКЛ"}, кодов: ${snap.dtcCount}\n\n")
    append("--- Потоковые данные ---\n")
    // An empty live list leaves its header with no lines under it, while empty codes and an empty
    // freeze frame print Нет.
    live.forEach { append("${it.name}: ${it.value} ${it.unit}\n") }
    append("\n--- Коды неисправностей ---\n")
    if (snap.dtcs.isEmpty()) append("Нет\n") else snap.dtcs.forEach {
        // Each code line reads the code, then its group in brackets, then the description.
        append("${it.code} [${it.group}] ${it.description}\n")
    }
    append("\n--- Стоп-кадр ---\n")
    if (snap.freeze.isEmpty()) append("Нет\n") else snap.freeze.forEach {
        append("${it.name}: ${it.value} ${it.unit}\n")
    }
}
