/*
 * Connects the shared ELM327 client over Bluetooth and turns the returned Result into a notice,
 * with the exception message on failure.
 */
package ru.garnono.ecu.ui

import ru.garnono.ecu.data.AppContainer

suspend fun connectElm(address: String) {
    val result = AppContainer.elm.connectBluetooth(address)
    AppContainer.notify(
        if (result.isSuccess) {
            "ELM327 Bluetooth подключён"
        } else {
            "Ошибка ELM327: ${result.exceptionOrNull()?.message}"
        }
    )
}
