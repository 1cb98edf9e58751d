/*
 * Picks configuration responses out of (command, payload) pairs, parses the payload and publishes
 * the result to the shared config state.
 */
package ru.garnono.ecu.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.AppLogger
import ru.garnono.ecu.data.Protocol

object ConfigCollector : FlowCollector<Pair<Byte, ByteArray>> {
    override suspend fun emit(value: Pair<Byte, ByteArray>) {
        val (command, payload) = value

        // 0x81: configuration response from the ECU
        if (command != Protocol.RESP_CONFIG) return

        AppLogger.log("ECU", "Конфигурация получена: ${payload.size} байт")

        // A null parse keeps the old config and skips the notice, though the size was already
        // logged.
        val parsedConfig = Protocol.parseConfig(payload) ?: return

        AppContainer.config.value = parsedConfig
        AppContainer.notify("Конфигурация загружена")
    }
}
