/*
 * Compose effect cleanup that calls stop on AppContainer.demo when the effect is disposed.
 */
package ru.garnono.ecu.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.garnono.ecu.data.AppContainer

private class DemoDisposable : DisposableEffectResult {
    override fun dispose() {
        AppContainer.demo.stop()
    }
}
