/*
 * Starts the app with permissions withheld and checks that the paired-device list is empty. It
 * then requests permissions through the toolbar icon and delivers a granted result by hand. After
 * the grant the app must bump permissionRevision once, re-read the paired devices and start
 * receiving GPS fixes.
 */
package ru.garnono.ecu

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.stubs.StandIns

@RunWith(AndroidJUnit4::class)
class PermissionJobTest {
    @get:Rule
    val app = AppRule(grant = false)

    @Test
    @Suppress("DEPRECATION")
    fun grantedPermissionsRereadBondedDevicesAndRestartGps() {
        app.click("Настройки")
        assertTrue(app.shows("Нет сопряжённых устройств", substring = true))

        // The icon is found by content description, since it has no text that AppRule.click could
        // match.
        app.compose.onNodeWithContentDescription("Разрешения").performClick()
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION),
            request.requestedPermissions.toList()
        )
        StandIns.grantPermissions()
        val revision = AppContainer.permissionRevision.value
        app.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        assertEquals(revision + 1, AppContainer.permissionRevision.value)
        app.waitFor("HC-05")
        assertTrue(app.shows("OBDII"))

        val manager = app.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A fix carrying only a speed is enough to switch the GPS line to available.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { speed = 20f })
        app.waitFor("GPS: координаты доступны")
    }
}
