package ru.garnono.ecu.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.EcuConfig

// Accessors for the tune screen's state holders.

private fun getLocal(state: MutableState<EcuConfig>): EcuConfig = state.value

/**
 * Assigning the state's value is what lets readers of this state see the new config.
 */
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
private fun onSaveFirmwareResult(scope: CoroutineScope, context: Context, uri: Uri?) {
    // A null URI means nothing is written and no notification is shown.
    if (uri != null) {
        // The archive write runs on the IO dispatcher so it stays off the calling thread; the
        // launched job is not awaited here.
        scope.launch(Dispatchers.IO) {
            AppContainer.saveFirmwareArchive(context, uri)
        }
        AppContainer.notify("Архив прошивки сохранён")
    }
}
