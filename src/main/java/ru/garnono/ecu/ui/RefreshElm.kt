/*
 * Passes a refresh request to the elm object held by AppContainer; callable only from a coroutine.
 */
package ru.garnono.ecu.ui

import ru.garnono.ecu.data.AppContainer

suspend fun refreshElm() {
    AppContainer.elm.refresh()
}
