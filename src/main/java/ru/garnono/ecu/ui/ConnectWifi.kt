/*
 * Connects the shared ELM327 client over TCP to the given host and port, then notifies success or
 * the exception message.
 */
package ru.garnono.ecu.ui

import ru.garnono.ecu.data.AppContainer

suspend fun connectElmTcp(host: String, port: Int) {
    val result = AppContainer.elm.connectWifi(host, port)
    AppContainer.notify(
        if (result.isSuccess) {
            "ELM327 WiFi подключён"
        } else {
            "Ошибка ELM327 WiFi: ${result.exceptionOrNull()?.message}"
        }
    )
}
