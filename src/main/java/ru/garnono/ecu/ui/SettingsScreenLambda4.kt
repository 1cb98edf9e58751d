package ru.garnono.ecu.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import ru.garnono.ecu.data.BtStats
import ru.garnono.ecu.data.DataSource
import ru.garnono.ecu.data.ElmInfo

/**
 * Holds every value the settings content needs and exposes it as a (Composer, Int) function for
 * Compose to invoke.
 */
class SettingsScreenLambda4(
    val enabled: Boolean,
    val items: List<*>,
    val title: String,
    val onSelect: (Any?) -> Unit,
    val onRefresh: () -> Unit,
    val onConnect: () -> Unit,
    val onDisconnect: () -> Unit,
    val btStats: BtStats,
    val btConnected: Boolean,
    val showDebug: Boolean,
    val onAdapterChange: (Any?) -> Unit,
    val autoConnect: Boolean,
    val onSetting: (Any?) -> Unit,
    val onReset: () -> Unit,
    val selectedIndex: Int,
    val subtitle: String,
    val isScanning: Boolean,
    val dataSource: DataSource,
    val onDataSource: (Any?) -> Unit,
    val showInfo: Boolean,
    val elmInfo: ElmInfo,
    val version: String,
    val onVersionPick: (Any?) -> Unit,
    val content: @Composable() () -> Unit,
    val onDone: () -> Unit,
    val minValue: Int,
    val maxValue: Int,
    val stepValue: Int,
) : (Composer, Int) -> Unit {
    /**
     * Argument order must match settingsLambda4 exactly, since many fields share a type and a swap
     * would still compile. composer and changed are passed through last, unchanged.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = settingsLambda4(
        enabled, items,
        title, onSelect, onRefresh,
        onConnect, onDisconnect, btStats,
        btConnected, showDebug, onAdapterChange,
        autoConnect, onSetting, onReset,
        selectedIndex, subtitle, isScanning,
        dataSource, onDataSource,
        showInfo, elmInfo, version,
        onVersionPick, content, onDone,
        minValue, maxValue, stepValue, composer, changed
    )
}
