package ru.garnono.ecu.ui

import ru.garnono.ecu.data.AppContainer

/** Очистить коды ошибок и сообщить результат. */
suspend fun clearDtcsAndNotify() {
    val ok = AppContainer.elm.clearDtcs()
    // Notifies on both outcomes, so a failed clear is never silent.
    AppContainer.notify(
        if (ok) "Коды ошибок очищены" else "Не удалось очистить коды"
    )
}
