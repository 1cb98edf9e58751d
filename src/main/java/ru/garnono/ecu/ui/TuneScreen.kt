package ru.garnono.ecu.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.garnono.ecu.data.EcuConfig
import ru.garnono.ecu.data.MAP_BINS
import ru.garnono.ecu.data.PARAM_META
import ru.garnono.ecu.data.RPM_BINS
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.surfaceDark
import ru.garnono.ecu.ui.theme.surfaceDark2

/**
 * Editor for the VE table and parameter list. It edits a local copy and passes that copy to onSend
 * only when Send is pressed. Reload, Reset and Save act through the callbacks and never receive
 * the edited values.
 */
@Composable
fun TuneScreen(
    cfg: EcuConfig?,
    onSend: (EcuConfig) -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onReload: () -> Unit
) {
    // Держим локальную копию для редактирования
    var local by remember(cfg) { mutableStateOf(cfg?.deepCopy()) }
    // The collapse flags and the opened file name are not keyed on cfg, so they survive a new
    // config. The editable copy on the line above is rebuilt whenever cfg changes, which drops any
    // edits not yet sent.
    var helpExpanded by remember { mutableStateOf(false) }
    var firmwareExpanded by remember { mutableStateOf(false) }
    var openedFile by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Launcher сохранения ZIP-архива прошивки через SAF-диалог.
    val saveFirmwareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> saveFirmwareTo(scope, context, uri) }

    // Delegated state cannot be smart-cast, so this non-null snapshot is taken once per
    // composition. Every edit assigns a new value to local, which triggers recomposition and
    // refreshes this snapshot.
    val current = local

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Кнопки управления с горизонтальной прокруткой.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Reload leaves local alone, so edits stay on screen unless the reload delivers a
            // different cfg.
            Button(onClick = {
                onReload()
            }) { reloadLabel() }
            // Clearing local hides the editor until the caller passes a cfg that differs from the
            // previous one. A cfg equal to the old one hits the same remember key and does not
            // bring the editor back.
            OutlinedButton(onClick = {
                onReset()
                local = null
            }) { resetLabel() }
        }

        // Integration & wiring help: коллапсируемый гайд по подключению
        Card(
            Modifier
                .fillMaxWidth()
                .clickable { helpExpanded = !helpExpanded },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "ИНТЕГРАЦИЯ · ИНСТРУКЦИЯ И СХЕМА",
                        color = accentOrange,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (helpExpanded) "Нажмите, чтобы свернуть" else "Нажмите, чтобы развернуть подключение и распиновку",
                        color = Color(0xFF8FA0B2),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Icon(
                    if (helpExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = accentOrange
                )
            }
            if (helpExpanded) {
                HorizontalDivider(color = Color(0xFF2B3745))
                Column(Modifier.padding(14.dp)) {
                    IntegrationHelpContent()
                }
            }
        }

        // Исходники прошивки из assets/firmware: список файлов и выгрузка
        // всего комплекта ZIP-архивом.
        Card(
            Modifier
                .fillMaxWidth()
                .clickable { firmwareExpanded = !firmwareExpanded },
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceDark)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "ПРОШИВКА · ИСХОДНЫЕ ФАЙЛЫ",
                        color = accentOrange,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        if (firmwareExpanded) "Нажмите, чтобы свернуть"
                        else "13 файлов · встроено в приложение, интернет не нужен",
                        color = Color(0xFF8FA0B2),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Icon(
                    if (firmwareExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                    tint = accentOrange
                )
            }
            if (firmwareExpanded) {
                HorizontalDivider(color = Color(0xFF2B3745))
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Исходники прошивки OKA-ECU хранятся прямо в APK — не потеряются и не требуют поиска на компьютере. Нажмите на файл, чтобы прочитать его, или скачайте весь комплект архивом.",
                        color = Color(0xFF8FA0B2),
                        style = MaterialTheme.typography.labelSmall
                    )
                    // A null from assets.list becomes an empty list. This remember sits inside the
                    // expanded branch, so it leaves composition on collapse and the folder is
                    // listed again on each expand. Names are sorted as plain strings.
                    val firmwareFiles = remember {
                        (context.assets.list("firmware") ?: emptyArray()).sorted()
                    }
                    firmwareFiles.forEach { name ->
                        Card(
                            Modifier
                                .fillMaxWidth()
                                .clickable { openedFile = if (openedFile == name) null else name },
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = surfaceDark2)
                        ) {
                            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        name,
                                        color = Color.White,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    Icon(
                                        if (openedFile == name) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                        contentDescription = null,
                                        tint = accentOrange
                                    )
                                }
                                AnimatedVisibility(visible = openedFile == name) {
                                    Column {
                                        Spacer(Modifier.height(8.dp))
                                        HorizontalDivider(color = Color(0xFF2B3745))
                                        Spacer(Modifier.height(8.dp))
                                        Text(
                                            "Просмотр исходного кода доступен на компьютере или в любом редакторе — на телефоне это неудобно. Скачай весь комплект архивом кнопкой ниже и открой этот файл на ПК; менять код здесь не нужно — прошивка уже скомпилирована (hex) и связана с моим протоколом.",
                                            color = Color(0xFF8FA0B2),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The name is only the title suggested in the system save dialog, and the user
                    // may change it.
                    Button(
                        onClick = { saveFirmwareLauncher.launch("oka-ecu-firmware.zip") },
                        modifier = Modifier.fillMaxWidth()
                    ) { firmwareButtonLabel() }
                }
            }
        }

        // This is null either because no config was given or because Reset cleared the local copy.
        if (current == null) {
            Card(colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
                noConfigLabel()
            }
        } else {
            // --- Карта VE как матрица 8×8 ---
            Text("VE-ТАБЛИЦА · %, строки = обороты, столбцы = MAP",
                color = accentOrange, style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold)
            Card(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceDark)
            ) {
                Column(Modifier.padding(10.dp)) {
                    // Заголовок строки RPM
                    Row(horizontalArrangement = Arrangement.Start) {
                        // The 58dp corner cell matches the width of the MAP label column below,
                        // which keeps the RPM headers above their columns.
                        CellText("RPM/MAP", 58.dp)
                        for (ri in RPM_BINS.indices) {
                            CellText(RPM_BINS[ri].toString(), 48.dp)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // 8 строк MAP × 8 столбцов RPM
                    for (mi in 0 until 8) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CellText(MAP_BINS[mi].toString(), 58.dp, accentOrange)
                            for (ri in 0 until 8) {
                                val idx = mi * 8 + ri
                                // Берём актуальный config из состояния в момент ввода.
                                EditableCell(
                                    current.ve[idx].toString(),
                                    { newVal ->
                                        val v = newVal.toIntOrNull()
                                        // Text that is not an integer, such as an empty string,
                                        // "-" or a number beyond Int range, is ignored, so the
                                        // stored value stays unchanged.
                                        if (v != null) {
                                            // Keeps the cell within one byte, so 300 becomes 255
                                            // and -5 becomes 0.
                                            val clamped = v.coerceAtMost(255).coerceAtLeast(0)
                                            // The write goes into a fresh array inside a new
                                            // config, which gives local a new value and triggers
                                            // recomposition. If local was cleared by Reset, the
                                            // edit is dropped.
                                            local = local?.let { c ->
                                                val arr = c.ve.copyOf()
                                                arr[idx] = clamped
                                                c.copy(ve = arr)
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // --- Параметры как карточки ---
            Text("ПАРАМЕТРЫ", color = accentOrange,
                style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)

            // Parameters are matched to PARAM_META by position, so params must hold at least
            // PARAM_META.size values.
            PARAM_META.forEachIndexed { i, meta ->
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceDark)
                ) {
                    Row(
                        Modifier.fillMaxWidth().padding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(meta.name, color = Color.White,
                                style = MaterialTheme.typography.bodyMedium)
                            Text(meta.hint, color = Color(0xFF8FA0B2),
                                style = MaterialTheme.typography.labelSmall)
                        }
                        // The field shows current.params[i], so rejected input is replaced by the
                        // stored number on the next composition. For example, "007" shows as 7,
                        // and the field cannot be left empty.
                        Spacer(Modifier.width(8.dp))
                        // BasicTextField не рисует фон сам — фон и ширину задаём модификатором.
                        BasicTextField(
                            value = current.params[i].toString(),
                            onValueChange = { newVal ->
                                val v = newVal.toIntOrNull()
                                if (v != null) {
                                    // Limits the value to the unsigned 16-bit range, so 70000
                                    // becomes 65535 and -1 becomes 0.
                                    val clamped = v.coerceAtMost(65535).coerceAtLeast(0)
                                    // As with the VE cells, a new array and config are needed so
                                    // that the state sees a change.
                                    local = local?.let { c ->
                                        val arr = c.params.copyOf()
                                        arr[i] = clamped
                                        c.copy(params = arr)
                                    }
                                }
                            },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            textStyle = TextStyle(color = accentOrange, fontWeight = FontWeight.Bold),
                            modifier = Modifier
                                .width(74.dp)
                                .background(surfaceDark2, RoundedCornerShape(8.dp))
                                .padding(8.dp)
                        )
                        Text(meta.unit, color = Color(0xFF8FA0B2),
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // This sends the snapshot from the composition that drew the button, which already
            // holds every edit accepted so far.
            Button(
                onClick = { onSend(current) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
            ) { sendLabel() }

            // onSave receives no config, so edits that were never passed to onSend are not part of
            // what it saves.
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) { saveLabel() }

            Text("Изменения применяются сразу в RAM. Чтобы не потерять их после выключения зажигания — нажмите «Сохранить в EEPROM».",
                color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
        }
    }
}
