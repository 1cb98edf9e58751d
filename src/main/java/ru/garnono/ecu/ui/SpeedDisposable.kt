/*
 * Compose effect cleanup that calls stop on AppContainer.speed when the effect is disposed.
 */
package ru.garnono.ecu.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.garnono.ecu.data.AppContainer

private class SpeedDisposable : DisposableEffectResult {
    override fun dispose() {
        AppContainer.speed.stop()
    }
}
