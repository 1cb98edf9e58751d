/*
 * Publishes the current speed in km/h, and whether a location source is active, as state flows.
 * Both flows are fed by one listener registered for both the GPS and network providers. Updates
 * from either provider overwrite the same values. start registers the listener, and stop
 * unregisters it and resets the flows to 0 and false.
 */
package ru.garnono.ecu.data

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Скорость по GPS (с запасным источником по сети).
 */
class SpeedRepository(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _speedKph = MutableStateFlow(0f)
    val speedKph: StateFlow<Float> = _speedKph.asStateFlow()

    private val _available = MutableStateFlow(false)
    val available: StateFlow<Boolean> = _available.asStateFlow()

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // Location speed is in metres per second, so 10 m/s × 3.6 gives 36 km/h. A fix without
            // a speed reports 0.
            val kph = if (location.hasSpeed()) location.speed * 3.6f else 0f
            _speedKph.value = kph.coerceIn(0f, 300f)
            _available.value = true
        }
        override fun onProviderEnabled(provider: String) { _available.value = true }
        override fun onProviderDisabled(provider: String) {
            // Only losing GPS clears the flag; disabling the network provider leaves it unchanged,
            // while enabling any provider sets it.
            if (provider == LocationManager.GPS_PROVIDER) _available.value = false
        }
    }

    fun start() {
        try {
            // Requests updates every 200 ms or 1 m of movement. Each registration catches its own
            // exceptions, so a failure here still lets the network request run.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200L, 1f, listener)
        } catch (_: SecurityException) {
            // Разрешение ещё не выдано.
        } catch (_: IllegalArgumentException) {
            // Провайдера нет на устройстве.
        }
        try {
            // Запасной источник по сети — грубее, но лучше, чем ничего.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500L, 2f, listener)
        } catch (_: SecurityException) {
        } catch (_: IllegalArgumentException) {
        }
    }

    fun stop() {
        try {
            manager.removeUpdates(listener)
        } catch (_: SecurityException) {
        }
        // Resets the speed so observers do not keep showing the last value after updates stop.
        _speedKph.value = 0f
        _available.value = false
    }
}
