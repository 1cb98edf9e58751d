/*
 * Builds the app's root screen, which draws telemetry from one of two profiles: an Arduino ECU
 * (live or demo data) or an ELM327 OBD-II adapter. AppScreen collects every shared flow from
 * AppContainer and picks telemetry, speed and link state for the active profile. Keyed effects
 * start services, disconnect the unused profile, write log and CSV entries, and clear toasts. The
 * active tab then routes to a screen whose callbacks reach the private helpers sendConfig and
 * reloadConfig. Tab numbers 0–4 are shared by both profiles, and the navigation bar only offers
 * the subset that fits the current source.
 */
package ru.garnono.ecu.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.AppLogger
import ru.garnono.ecu.data.DataSource
import ru.garnono.ecu.data.EcuConfig
import ru.garnono.ecu.data.Protocol
import ru.garnono.ecu.ui.theme.accentCyan
import ru.garnono.ecu.ui.theme.accentOrange

/** Список сопряжённых устройств: имя (или адрес, если имени нет) и адрес. */
private fun bondedDevices(): List<Pair<String, String>> =
    AppContainer.bluetooth.bondedDevices().map { d -> (d.name ?: d.address) to d.address }

/**
 * Корневой экран приложения: верхняя панель, нижняя навигация по вкладкам и всплывающие уведомления.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScreen(onRequestPermissions: () -> Unit, onPickLog: () -> Unit) {
    // Each collectAsState recomposes AppScreen whenever its flow emits, so the values below are
    // snapshots for the current composition only.
    val btConnected by AppContainer.bluetooth.connected.collectAsState()
    val btStats by AppContainer.bluetooth.stats.collectAsState()
    val btElmDetected by AppContainer.bluetooth.elmDetected.collectAsState()
    val btError by AppContainer.bluetooth.lastError.collectAsState()
    val source by AppContainer.source.collectAsState()
    val elmConnected by AppContainer.elm.connected.collectAsState()
    val elmTelemetry by AppContainer.elm.telemetry.collectAsState()
    val elmInfo by AppContainer.elm.info.collectAsState()
    val elmExtra by AppContainer.elm.extra.collectAsState()
    val elmError by AppContainer.elm.lastError.collectAsState()
    val telemetry by AppContainer.bluetooth.telemetry.collectAsState()
    val demo by AppContainer.demoMode.collectAsState()
    val demoTele by AppContainer.demo.telemetry.collectAsState()
    val demoSpeed by AppContainer.demo.speedKph.collectAsState()
    val gpsSpeed by AppContainer.speed.speedKph.collectAsState()
    val gpsOk by AppContainer.speed.available.collectAsState()
    val cfg by AppContainer.config.collectAsState()
    val logging by AppContainer.logging.collectAsState()
    val toast by AppContainer.toast.collectAsState()
    val permissionsTick by AppContainer.permissionRevision.collectAsState()

    // Источник показываемой телеметрии — выбранный профиль
    val isElm = source == DataSource.ELM327
    // In the ELM327 profile the link state comes from the ELM client, otherwise from the Bluetooth
    // ECU link, even in demo mode.
    val connected = if (isElm) elmConnected else btConnected
    // The when has no else branch, so adding a DataSource entry will not compile until it is
    // handled here; demo data replaces live ECU telemetry only in the OKA_ECU profile.
    val tele = when (source) {
        DataSource.ELM327 -> elmTelemetry
        DataSource.OKA_ECU -> if (demo) demoTele else telemetry
    }
    // Order matters: OBD speed wins only for ELM327 when the frame carries it, then demo speed,
    // then GPS; for example ELM327 with hasObdSpeed false and demo off falls through to gpsSpeed.
    val speed = when {
        source == DataSource.ELM327 && tele.hasObdSpeed -> tele.speedObdKph
        demo -> demoSpeed
        else -> gpsSpeed
    }

    // The bonded list is read again only when the ECU link state or the permission revision
    // changes, so a newly granted permission refreshes it.
    val devices = remember(btConnected, permissionsTick) { bondedDevices() }
    var selectedTab by remember { mutableIntStateOf(0) }
    var selectedDevice by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Скорость с GPS — перезапускаем при каждом изменении разрешений
    DisposableEffect(permissionsTick) {
        // Runs on first composition and again on each permission revision, so GPS can start after
        // permissions are granted; onDispose stops nothing.
        AppContainer.speed.start()
        onDispose { }
    }

    // Поток сырых ответов ECU
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and runs for as long as AppScreen stays
        // composed, handing every raw ECU response to ConfigCollector.
        AppContainer.bluetooth.responses.collect(ConfigCollector)
    }

    // Автоматически запускаем/останавливаем демо-генератор телеметрии
    DisposableEffect(demo) {
        // Follows the demo flag both ways, so toggling it anywhere in the app starts or stops the
        // generator.
        if (demo) AppContainer.demo.start() else AppContainer.demo.stop()
        onDispose { }
    }

    // Реакция на смену источника данных
    LaunchedEffect(source) {
        AppLogger.log("UI", "Источник данных: ${source.name}")
        if (source == DataSource.ELM327) {
            // При переходе на OBD выключаем демо
            if (demo) AppContainer.demoMode.value = false
            // Switching to ELM327 moves the user from tab 1 back to tab 0, the OBD screen.
            if (selectedTab == 1) selectedTab = 0
        }

        // Отключаем соединение другого профиля.
        if (source == DataSource.OKA_ECU) {
            // This also runs on first composition, so only the link that matches the initial
            // source is left open.
            AppContainer.elm.disconnect()
        } else {
            AppContainer.bluetooth.disconnect()
        }
    }

    // Изменение состояния соединения в логи
    LaunchedEffect(btConnected) {
        AppLogger.log("BT", if (btConnected) "Статус: подключено к ECU" else "Статус: нет соединения с ECU")
    }

    // Диагностика: подключились, но за 5 сек ни одного байта
    LaunchedEffect(btConnected, btStats.reads) {
        // The effect is keyed on reads as well, so each new read cancels a pending 5 s wait and
        // starts the check over.
        if (btConnected && btStats.bytes == 0L) {
            delay(5000)
            // Re-reads the live stats flow rather than the btStats snapshot, which would still
            // hold the value from before the delay.
            if (btConnected && AppContainer.bluetooth.stats.value.bytes == 0L) {
                AppLogger.warn("DIAG", "5 секунд после подключения — ни одного байта. " +
                    "Проверьте D8/D9 (не D0/D1), скорость 38400, AT-режим HC-05 и питание Arduino")
            }
        }
    }

    // Статус GPS в лог
    LaunchedEffect(gpsOk) {
        AppLogger.debug("GPS", if (gpsOk) "Координаты доступны" else "Координаты недоступны")
    }

    // Автоматический CSV-логгер телеметрии
    LaunchedEffect(tele, logging) {
        if (logging) {
            // One CSV row is written per new telemetry value while logging is on; speed is not a
            // key, so a speed change on its own adds no row.
            AppContainer.csv.log(tele, speed)
        }
    }

    toast?.let { msg ->
        LaunchedEffect(msg) {
            // Keyed on the message text, so a new toast restarts the 2.5 s timer before the toast
            // flow is cleared.
            delay(2500); AppContainer.toast.value = null
        }
    }

    // Local so it can read selectedDevice and the composition scope; it only drives the Bluetooth
    // ECU link, while ELM connections go through connectElm and connectElmTcp.
    fun connect() {
        // With no device picked, the user is told to choose one and nothing is launched.
        val addr = selectedDevice ?: run {
            AppContainer.notify("Выберите устройство в настройках")
            return
        }
        // The launch runs in the composition's scope, so leaving AppScreen cancels a connect that
        // is still pending.
        scope.launch {
            AppLogger.log("UI", "Нажата кнопка «Подключиться»")
            val r = AppContainer.bluetooth.connect(addr)
            val message = if (r.isSuccess) {
                "Подключено к ECU"
            } else {
                "Не удалось подключиться: ${r.exceptionOrNull()?.message}"
            }
            // The user sees either success or the failure's exception message from the returned
            // Result.
            AppContainer.notify(message)
        }
    }

    // The outer Box lets the Snackbar sit on top of the whole Scaffold, navigation bar included.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { TitleContent(source) },
                    actions = { ActionsContent(onRequestPermissions, demo) }
                )
            },
            bottomBar = {
                NavigationBar {
                    // The callback writes selectedTab, so a tab tap recomposes the when below.
                    NavigationBarContent(isElm, selectedTab) { selectedTab = it }
                }
            }
        ) { inner ->
            Box(Modifier.padding(inner)) {
                // The same index means different screens per profile: for ELM327, 1 is Settings,
                // while for OKA_ECU it is Tune.
                when (selectedTab) {
                    0 -> if (isElm) {
                        ObdScreen()
                    } else {
                        DashboardScreen(tele, speed, gpsOk, connected,
                            demo, source, elmExtra)
                    }

                    // In the ELM327 profile Settings lives on tab 1 and gets the same arguments as
                    // tab 2 of the ECU profile.
                    1 -> if (isElm) {
                        SettingsScreen(
                            connected = connected,
                            bonded = devices,
                            selected = selectedDevice,
                            onSelect = { selectedDevice = it },
                            onConnect = { connect() },
                            onDisconnect = { AppContainer.bluetooth.disconnect() },
                            onProbe = { AppContainer.bluetooth.sendCommand(Protocol.CMD_PING) },
                            stats = btStats,
                            gpsOk = gpsOk,
                            demo = demo,
                            onToggleDemo = { AppContainer.demoMode.value = it },
                            logging = logging,
                            onToggleLogging = { AppContainer.logging.value = it },
                            onChooseLogDir = onPickLog,
                            fwVersion = tele.fwVersion,
                            lastError = btError,
                            elmDetected = btElmDetected,
                            source = source,
                            onSelectSource = { s ->
                                AppLogger.log("UI", "Выбран источник: ${s.name}")
                                AppContainer.source.value = s
                            },
                            elmConnected = elmConnected,
                            elmInfo = elmInfo,
                            elmError = elmError,
                            onElmConnect = { addr -> scope.launch { connectElm(addr) } },
                            onElmTcpConnect = { host, port -> scope.launch { connectElmTcp(host, port) } },
                            onElmDisconnect = { AppContainer.elm.disconnect() }
                        )
                    } else {
                        // onSend and onReload capture btConnected from this composition, and the
                        // helpers check that value before sending.
                        TuneScreen(
                            cfg = cfg,
                            onSend = { c ->
                                sendConfig(scope, btConnected, c)
                            },
                            onSave = { AppContainer.bluetooth.sendCommand(Protocol.CMD_SAVE_EEPROM) },
                            onReset = { AppContainer.bluetooth.sendCommand(Protocol.CMD_RESET_DEFAULT) },
                            onReload = { reloadConfig(btConnected) }
                        )
                    }

                    // Tab 2 is offered only by the ECU profile's navigation list.
                    2 -> SettingsScreen(
                        connected = connected,
                        bonded = devices,
                        selected = selectedDevice,
                        onSelect = { selectedDevice = it },
                        onConnect = { connect() },
                        onDisconnect = { AppContainer.bluetooth.disconnect() },
                        onProbe = { AppContainer.bluetooth.sendCommand(Protocol.CMD_PING) },
                            stats = btStats,
                            gpsOk = gpsOk,
                            demo = demo,
                            onToggleDemo = { AppContainer.demoMode.value = it },
                            logging = logging,
                            onToggleLogging = { AppContainer.logging.value = it },
                            onChooseLogDir = onPickLog,
                            fwVersion = tele.fwVersion,
                            lastError = btError,
                            elmDetected = btElmDetected,
                            source = source,
                            onSelectSource = { s ->
                                AppLogger.log("UI", "Выбран источник: ${s.name}")
                                AppContainer.source.value = s
                            },
                            elmConnected = elmConnected,
                            elmInfo = elmInfo,
                            elmError = elmError,
                            onElmConnect = { addr -> scope.launch { connectElm(addr) } },
                            onElmTcpConnect = { host, port -> scope.launch { connectElmTcp(host, port) } },
                            onElmDisconnect = { AppContainer.elm.disconnect() }
                    )

                    // Tab 3 is listed only for OKA_ECU, and tab 4 for both profiles.
                    3 -> DeveloperScreen()
                    4 -> LogScreen()
                }
            }
        }

        toast?.let { msg ->
            Snackbar(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp)
            ) { Text(msg) }
        }
    }
}

// Отправляет в ECU все параметры, затем таблицу VE (8 ячеек в строке) с короткими паузами между кадрами
private fun sendConfig(scope: CoroutineScope, connected: Boolean, cfg: EcuConfig) {
    // The guard uses the connected flag passed in by the caller rather than reading the live flow.
    if (!connected) {
        AppContainer.notify("Сначала подключитесь к ECU"); return
    }
    scope.launch {
        // Parameters go first, one frame per index; the index i is the parameter number in
        // setParamData.
        cfg.params.forEachIndexed { i, v ->
            AppContainer.bluetooth.sendCommand(
                Protocol.CMD_SET_PARAM,
                Protocol.setParamData(i, v)
            )
            // A short pause between frames keeps them from being sent back to back.
            delay(4)
        }
        // The flat VE index becomes row i / 8 and column i % 8; for example cell 13 is sent as row
        // 1, column 5.
        cfg.ve.forEachIndexed { i, v ->
            AppContainer.bluetooth.sendCommand(
                Protocol.CMD_SET_VE,
                Protocol.setVeData(i / 8, i % 8, v)
            )
            // Each VE cell adds at least 3 ms, so larger tables take proportionally longer to
            // send.
            delay(3)
        }
        // The notice appears once both loops finish; no ECU reply is checked before it.
        AppContainer.notify("Настройки отправлены в ECU")
    }
}

/**
 * Only sends the config request; the reply is not awaited here.
 */
private fun reloadConfig(connected: Boolean) {
    if (!connected) {
        AppContainer.notify("Сначала подключитесь к ECU"); return
    }
    // Sent without payload, like the save and reset commands on the Tune screen.
    AppContainer.bluetooth.sendCommand(Protocol.CMD_GET_CONFIG)
}

/** Заголовок: название приложения и активный источник данных. */
@Composable
private fun TitleContent(source: DataSource) {
    Column {
        Text("ОКА // ECU", color = accentOrange, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium)
        // The subtitle names the link for the active profile: ELM327 for OBD-II, otherwise the
        // Arduino ECU over HC-05.
        Text(
            if (source == DataSource.ELM327) "ELM327 · OBD-II" else "ARDUINO ECU · HC-05",
            color = Color(0xFF8FA0B2),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/** Действия верхней панели: запрос разрешений Bluetooth и геолокации, метка демо-режима. */
@Composable
private fun ActionsContent(onRequestPermissions: () -> Unit, demo: Boolean) {
    // The chip appears only in demo mode and sits left of the permissions button.
    if (demo) StatusChip("ДЕМО", accentCyan)
    IconButton(onClick = onRequestPermissions) {
        Icon(Icons.Filled.Bluetooth, contentDescription = "Разрешения", tint = accentOrange)
    }
}

/** Вкладки: для OKA ECU 0–4, для ELM327 только OBD (0), настройки (1) и лог (4). */
@Composable
private fun RowScope.NavigationBarContent(isElm: Boolean, selectedTab: Int, onSelect: (Int) -> Unit) {
    // The ELM list skips 2 and 3, so those screens cannot be opened from the ELM327 navigation
    // bar.
    val tabs: List<Triple<Int, String, ImageVector>> = if (isElm) {
        listOf(
            Triple(0, "OBD", Icons.Filled.DirectionsCar),
            Triple(1, "Настройки", Icons.Filled.Settings),
            Triple(4, "Лог", Icons.AutoMirrored.Filled.List),
        )
    } else {
        listOf(
            Triple(0, "Приборы", Icons.Filled.Speed),
            Triple(1, "Тюнинг", Icons.Filled.Tune),
            Triple(2, "Настройки", Icons.Filled.Settings),
            Triple(3, "Разработчик", Icons.Filled.Build),
            Triple(4, "Лог", Icons.AutoMirrored.Filled.List),
        )
    }
    // Each triple's first value is the shared tab number passed to onSelect, not its position in
    // the list; for example Log is 4 in both lists.
    tabs.forEach { (index, label, icon) ->
        NavigationBarItem(
            selected = selectedTab == index,
            onClick = { onSelect(index) },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(label, maxLines = 1) }
        )
    }
}
