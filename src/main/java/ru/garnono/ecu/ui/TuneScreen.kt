/*
 * Builds the ECU tuning screen in Compose and packs the bundled firmware sources into a ZIP. The
 * screen shows a control row, two collapsible info cards, an editable VE grid and a list of
 * numeric parameters. TuneScreen takes the configuration from its caller and edits a private copy
 * held in Compose state. That copy goes back to the caller only through onSend, while reload,
 * reset and EEPROM save go straight to the caller's callbacks. Each accepted edit replaces the
 * copy with a new config built by copy() around a copied array, which triggers recomposition. The
 * firmware card lists assets/firmware and opens a system create-document dialog whose chosen URI
 * is written on an IO coroutine.
 */
package ru.garnono.ecu.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.EcuConfig
import ru.garnono.ecu.data.MAP_BINS
import ru.garnono.ecu.data.PARAM_META
import ru.garnono.ecu.data.RPM_BINS
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.surfaceDark
import ru.garnono.ecu.ui.theme.surfaceDark2

/**
 * A null cfg means nothing is loaded yet: the buttons and info cards still render, and the tune
 * section shows a prompt instead. Edits live only in local, so they are lost unless sent. Because
 * local is keyed on cfg, a new cfg instance from the caller replaces any unsent edits with a fresh
 * copy.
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
    var helpExpanded by remember { mutableStateOf(false) }
    var firmwareExpanded by remember { mutableStateOf(false) }
    // Holds the name of the firmware file whose card is expanded, or null for none. A single value
    // means at most one file card is open at a time.
    var openedFile by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // This scope is cancelled when TuneScreen leaves composition, so a save coroutine started
    // through saveFirmwareTo does not outlive the screen.
    val scope = rememberCoroutineScope()

    // Launcher сохранения ZIP-архива прошивки через SAF-диалог.
    val saveFirmwareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri -> saveFirmwareTo(scope, context, uri) }

    // Reads local once per composition into a val. Kotlin can smart-cast this val to non-null in
    // the else branch, which it cannot do for the delegated var, so the grid, the parameters and
    // the send button all read current.
    val current = local

    // The whole screen scrolls vertically, while the button row and the VE card scroll
    // horizontally on their own.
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
            // Only calls the caller's reload. If that produces a new cfg instance, remember(cfg)
            // rebuilds local from it on the next composition.
            Button(onClick = {
                onReload()
            }) { reloadLabel() }
            // Clears the local copy after the caller's reset, so the no-config card appears even
            // if the caller keeps passing the same cfg instance. remember(cfg) rebuilds the copy
            // only when cfg itself changes.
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
                // weight(1f) gives the text column all the width left over, which keeps the expand
                // icon pinned to the right edge.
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
            // The help body is composed only while expanded, so collapsing removes it from
            // composition entirely.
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
                    // This remember sits inside the expanded branch, so it is forgotten on
                    // collapse and the asset folder is listed again on each expand. A null listing
                    // becomes an empty list, and name sorting matches the order buildFirmwareZip
                    // uses.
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
                                // Expanding shows only the explanatory note; the file contents are
                                // never read here.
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
                    // The string is the suggested file name for the create-document dialog. The
                    // chosen URI, or null, arrives in the callback that calls saveFirmwareTo.
                    Button(
                        onClick = { saveFirmwareLauncher.launch("oka-ecu-firmware.zip") },
                        modifier = Modifier.fillMaxWidth()
                    ) { firmwareButtonLabel() }
                }
            }
        }

        if (current == null) {
            Card(colors = CardDefaults.cardColors(containerColor = surfaceDark)) {
                noConfigLabel()
            }
        } else {
            // --- Карта VE как матрица 8×8 ---
            Text("VE-ТАБЛИЦА · %, строки = обороты, столбцы = MAP",
                color = accentOrange, style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold)
            // Horizontal scrolling is needed because a row is 58 dp plus 8 × 48 dp, which is 442
            // dp before card padding. That is wider than many phone screens.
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
                        CellText("RPM/MAP", 58.dp)
                        // Header cells come from RPM_BINS while the body is fixed at 8 columns, so
                        // headers and values line up only while RPM_BINS has 8 entries.
                        for (ri in RPM_BINS.indices) {
                            CellText(RPM_BINS[ri].toString(), 48.dp)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // 8 строк MAP × 8 столбцов RPM
                    for (mi in 0 until 8) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The row label comes from MAP_BINS[mi], so MAP_BINS needs at least 8
                            // entries.
                            CellText(MAP_BINS[mi].toString(), 58.dp, accentOrange)
                            for (ri in 0 until 8) {
                                // Indexes ve in row-major order with 8 cells per row. For example,
                                // row mi = 2 and column ri = 3 give idx 2*8+3 = 19, so ve needs at
                                // least 64 entries.
                                val idx = mi * 8 + ri
                                // Берём актуальный config из состояния в момент ввода.
                                EditableCell(
                                    current.ve[idx].toString(),
                                    { newVal ->
                                        val v = newVal.toIntOrNull()
                                        // Text that does not parse as an Int, such as a typed
                                        // letter, is dropped. The field then keeps showing the
                                        // previous stored value, because its text always comes
                                        // from current.ve.
                                        if (v != null) {
                                            // Keeps the value in the unsigned byte range 0..255.
                                            // For example, 300 becomes 255 and -5 becomes 0.
                                            val clamped = v.coerceAtMost(255).coerceAtLeast(0)
                                            // If local was cleared by reset, let skips the edit.
                                            // Otherwise a new config is built around a copied
                                            // array. Writing the same object back would count as
                                            // no change under the default equality policy, so no
                                            // recomposition would follow.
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

            // params is read by position, so its order must match PARAM_META, and it needs at
            // least as many entries as PARAM_META.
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
                        Spacer(Modifier.width(8.dp))
                        // BasicTextField не рисует фон сам — фон и ширину задаём модификатором.
                        BasicTextField(
                            value = current.params[i].toString(),
                            onValueChange = { newVal ->
                                val v = newVal.toIntOrNull()
                                if (v != null) {
                                    // Keeps the value in the unsigned 16-bit range 0..65535. For
                                    // example, 70000 becomes 65535, while text that does not parse
                                    // leaves the field at its old value.
                                    val clamped = v.coerceAtMost(65535).coerceAtLeast(0)
                                    // Same copy-then-replace step as the VE cell, here for params;
                                    // it is a no-op while local is null.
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

            // Sends current as read in the last composition. Every accepted edit recomposes the
            // screen, so that value already includes all of them.
            Button(
                onClick = { onSend(current) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange)
            ) { sendLabel() }

            // onSave takes no config, so local edits that were never sent are not passed to it.
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) { saveLabel() }

            Text("Изменения применяются сразу в RAM. Чтобы не потерять их после выключения зажигания — нажмите «Сохранить в EEPROM».",
                color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
        }
    }
}

// Accessors for the tune screen's state holders.

private fun getLocal(state: MutableState<EcuConfig>): EcuConfig = state.value

private fun setLocal(state: MutableState<EcuConfig>, config: EcuConfig) {
    state.value = config
}

private fun isHelpExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setHelpExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

private fun isFirmwareExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setFirmwareExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

internal fun getOpenedFile(state: MutableState<String>): String = state.value

private fun setOpenedFile(state: MutableState<String>, s: String) {
    state.value = s
}

/** Result of the firmware save launcher: writes the archive to the chosen URI in the background. */
private fun saveFirmwareTo(scope: CoroutineScope, context: Context, uri: Uri?) {
    // uri is null when the user dismisses the dialog; in that case nothing is written and no
    // notice is shown.
    if (uri != null) {
        // Dispatchers.IO keeps the stream writing off the main thread, and the coroutine belongs
        // to the screen's scope.
        scope.launch(Dispatchers.IO) {
            saveFirmwareZip(context, uri)
        }
        AppContainer.notify("Архив прошивки сохранён")
    }
}

// Integration help: the setup steps, the wiring diagram and the pinout table.
@Composable
private fun IntegrationHelpContent() {
    // Fixed reference content with no state: the setup steps, a wiring diagram and a pin table.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "ВАЗ 1111 «Ока» · МеМЗ-967 · 2 цилиндра · 649 см³ · моно-впрыск (1 форсунка)",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )

        HelpStep("1", "Питание и земля", "7805 или DC-DC на 5 В. Землю логики и силовую землю свести в одной точке у Arduino; форсунка и реле питаются отдельным проводом от АКБ через предохранитель.")
        HelpStep("2", "Прошивка", "Перед прошивкой отключите HC-05 от пинов D0/D1 (используются D8/D9). После прошивки нажмите «Сброс» и «Сохранить в EEPROM» — так применятся defaults для 2 цилиндров.")
        HelpStep("3", "Датчики", "Подключите MAP, IAT, TPS, ECT, Oil по таблице ниже. Холл — на D2 с подтяжкой 4.7k; параметр hallPpr = 1.")
        HelpStep("4", "Исполнители", "Форсунка (high-Z ~12–16 Ом) через MOSFET логического уровня с быстрым диодом. Насос и вентилятор — через реле 12 В.")
        HelpStep("5", "Связь", "HC-05 TX → D8 (напрямую), HC-05 RX → D9 через делитель 1k/2k (5 В → 3.3 В). Скорость 38400 бод. НЕ подключайте модуль к D0/D1 — прошивка использует D8/D9. PIN сопряжения 1234.")
        HelpStep("6", "Калибровка", "Снимите АЦП TPS на закрытой/открытой заслонке, укажите диапазон MAP, производительность и мёртвое время форсунки, затем «Отправить в ECU» → «Сохранить в EEPROM».")
        HelpStep("7", "Проверка", "Сначала — на стенде с отключённой форсункой и по лямбда-зонду. Впрыск идёт 1 раз на 720° и рассчитан на весь объём 0.649 л.")

        Text("СХЕМА ПОДКЛЮЧЕНИЯ", color = accentOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        // Scrolling horizontally gives the Text unbounded width, so the diagram lines never wrap.
        // Together with the monospace font, this keeps the ASCII columns aligned.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .background(surfaceDark2, RoundedCornerShape(8.dp))
                .padding(10.dp)
        ) {
            Text(
                """VAZ 1111 "OKA" / MEMZ-967 / 2 CYL / 649cc / MONO-POINT
========================================================

                 +12V AKKUMULYATOR
                         |
             +-----------+-----------+
             | 7805 / DC-DC 5V       |
             +-----------+-----------+
                         |
                       +5V ----> MAP, IAT, TPS, ECT, Oil, HALL
                       GND ----> obshchaya tochka (sila + logika)

SENSORY -> ARDUINO NANO        VYHODY -> ISPOLNITELI
---------------------------------------------------------------
A0  MAP  0.2-4.9 V             D4 --R220-- Gate Q1 IRLZ44N --> FORSUNKA
A1  IAT  NTC 10k                         D1 UF4007 parallelno obmotke
A2  TPS  potentsiometr         D5 -----------------------> RELE NASOSA
A3  ECT  NTC 10k               D6 -----------------------> RELE VENTILYATORA
A4  OIL  NTC 10k               D7 -----------------------> Svetodiod
A5  AKB  delitel 22k/10k
D2  HALL 4.7k -> +5V

D8 (RX) <-- HC-05 TX  (napryamuyu, 3.3 V)
D9 (TX) --> HC-05 RX  (delitel 1k/2k: 5 V -> 3.3 V)   UART 38400""",
                color = Color(0xFFC8D6E5), fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Text("РАСПИНОВКА", color = accentOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        // Each pair is a pin label and its description, shown in list order.
        val pinout = listOf(
            "D2 / INT0" to "Датчик Холла трамблёра, подтяжка 4.7k к +5 В",
            "D4" to "Форсунка: R220 на затвор MOSFET, диод UF4007 параллельно обмотке",
            "D5" to "Реле бензонасоса (12 В)",
            "D6" to "Реле вентилятора (12 В)",
            "D7" to "Светодиод состояния",
            "D8 / D9" to "D8 = RX Arduino ← HC-05 TX (напрямую); D9 = TX Arduino → HC-05 RX через делитель 1k/2k, 38400 бод",
            "A0" to "MAP: 0.2–4.9 В → 20–250 кПа",
            "A1" to "IAT: NTC 10k (бета 3950)",
            "A2" to "TPS: потенциометр дросселя",
            "A3" to "ECT: NTC 10k, температура жидкости",
            "A4" to "Oil: NTC 10k, температура масла",
            "A5" to "Напряжение АКБ через делитель 22k/10k"
        )
        pinout.forEach { (pin, desc) ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // The fixed 74 dp pin column makes all descriptions start at the same x position.
                Text(pin, color = accentOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(74.dp))
                Text(desc, color = Color(0xFFC8D6E5), style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
            }
        }
        Text(
            "Комплект: Arduino Nano, HC-05, 7805/DC-DC, IRLZ44N, UF4007, 4.7k, 1k/2k, R220, реле 12 В ×2, NTC 10k ×3, датчик MAP (MPX4250AP).",
            color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall
        )
    }
}

// Read-only table cell with a fixed width.
@Composable
private fun CellText(
    text: String,
    width: Dp,
    color: Color = Color(0xFF8FA0B2)
) {
    // A fixed width per cell keeps header and body columns aligned, because 48 dp here matches the
    // 48 dp used by EditableCell. The padding is drawn inside that width.
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.width(width).padding(2.dp)
    )
}

// Single-line numeric input cell of the tuning table.
@Composable
private fun EditableCell(value: String, onValue: (String) -> Unit) {
    // Modifier order matters here. The first padding sits outside the background and leaves a gap
    // between neighbouring cells; the second sits inside it and insets the text.
    BasicTextField(
        value = value,
        onValueChange = onValue,
        singleLine = true,
        textStyle = TextStyle(
            color = Color.White,
            fontWeight = FontWeight.Bold
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier
            .width(48.dp)
            .padding(2.dp)
            .background(surfaceDark2, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 8.dp)
    )
}

@Composable
private fun HelpStep(number: String, title: String, text: String) {
    // The fixed 20 dp number column makes every title and body text start at the same x position.
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            number, color = accentOrange, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(20.dp),
        )
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(text, color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Упаковать все файлы из assets/firmware (в порядке имён) в .zip в памяти.
 */
internal fun buildFirmwareZip(context: Context): ByteArray {
    // Names are sorted so the archive order does not depend on the order assets.list returns. A
    // missing folder yields an empty list and a ZIP with no entries.
    val names = context.assets.list("firmware")?.sorted().orEmpty()
    val bos = ByteArrayOutputStream()
    // use closes the ZipOutputStream, which finishes the archive. That must happen before
    // toByteArray, or the bytes would be an incomplete ZIP.
    ZipOutputStream(bos).use { zip ->
        for (n in names) {
            // Entries use the bare file name, so the archive is flat, without a firmware/ prefix.
            zip.putNextEntry(ZipEntry(n))
            // Streams the asset straight into the current entry. use closes only the asset stream,
            // so the zip stays open for the next file.
            context.assets.open("firmware/$n").use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
    return bos.toByteArray()
}

// Подписи кнопок и карточки «нет конфигурации».
@Composable
private fun reloadLabel() {
    Text("Загрузить из ECU")
}

@Composable
private fun resetLabel() {
    Text("Сброс")
}

@Composable
private fun firmwareButtonLabel() {
    Text("Скачать архив прошивки (ZIP)")
}

@Composable
private fun noConfigLabel() {
    Text(
        "Конфигурации нет. Подключитесь к ECU и нажмите «Загрузить из ECU».",
        modifier = Modifier.padding(14.dp),
        color = Color(0xFF8FA0B2),
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun sendLabel() {
    // Black text is chosen to contrast with the accentOrange container set on the send button.
    Text("Отправить в ECU", color = Color.Black, fontWeight = FontWeight.Bold)
}

@Composable
private fun saveLabel() {
    Text("Сохранить в EEPROM")
}
