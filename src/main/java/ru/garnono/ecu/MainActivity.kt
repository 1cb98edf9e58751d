/*
 * Wires the single activity to the process-wide AppContainer. onCreate creates the Bluetooth,
 * speed, CSV and ELM327 repositories before anything reads them, logs startup details and bonded
 * devices, then sets the Compose UI. The UI calls back into two activity-result launchers: one
 * requests runtime permissions and bumps a revision counter when answered, the other lets the user
 * pick a CSV destination and starts logging there. onDestroy stops and releases the shared
 * objects.
 */
package ru.garnono.ecu

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.AppLogger
import ru.garnono.ecu.data.BluetoothRepository
import ru.garnono.ecu.data.CsvLogger
import ru.garnono.ecu.data.Elm327Repository
import ru.garnono.ecu.data.SpeedRepository
import ru.garnono.ecu.ui.AppScreen
import ru.garnono.ecu.ui.theme.OkaTheme

class MainActivity : ComponentActivity() {

    /**
     * Both launchers are registered as property initializers, so registration happens before the
     * activity starts, as the Activity Result API requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The counter is bumped whatever the user granted, and the result map is ignored, so
            // observers must re-check permission state themselves.
            AppContainer.permissionRevision.value += 1
        }

    private val csvLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            if (uri != null) {
                // A null uri means the picker was cancelled, so logging stays off and no toast is
                // posted.
                AppContainer.csv.start(uri)
                AppContainer.logging.value = true
                AppContainer.notify("CSV-лог создан")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These lateinit fields must be set before the bondedDevices call below and before any UI
        // reads them. Each recreation of the activity replaces them with new instances.
        AppContainer.bluetooth = BluetoothRepository(this)
        AppContainer.speed = SpeedRepository(this)
        AppContainer.csv = CsvLogger(this)
        AppContainer.elm = Elm327Repository(this)

        AppLogger.log(
            "APP",
            "Запуск ОКА-ECU, Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT}"
        )
        AppContainer.bluetooth.bondedDevices().forEach { device ->
            AppLogger.log("BT", "Сопряжено: ${device.name ?: "без имени"} · ${device.address}")
        }

        setContent {
            OkaTheme {
                // The export callback suggests a file name stamped with local time in
                // yyyyMMdd-HHmmss form, so names sort chronologically.
                AppScreen(
                    onRequestPermissions = { requestPermissions() },
                    onPickLog = {
                        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                            .format(Date())
                        csvLauncher.launch("oka-log-$stamp.csv")
                    },
                )
            }
        }
    }

    private fun requestPermissions() {
        val permissions = buildList {
            // From API 31, BLUETOOTH_CONNECT and BLUETOOTH_SCAN take the place of the legacy
            // BLUETOOTH and BLUETOOTH_ADMIN permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            } else {
                add(Manifest.permission.BLUETOOTH)
                add(Manifest.permission.BLUETOOTH_ADMIN)
            }
            // Fine location is requested on every API level, not only on older ones.
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    /**
     * Shared resources are released before super.onDestroy. The demo source is stopped here too,
     * even though it was not created in this activity.
     */
    override fun onDestroy() {
        AppContainer.csv.stop()
        AppContainer.bluetooth.release()
        AppContainer.elm.release()
        AppContainer.demo.stop()
        super.onDestroy()
    }
}
