/*
 * Подключение устройств-заглушек (EcuBoard, Elm327Adapter) к Bluetooth Robolectric: теневой
 * BluetoothDevice отдаёт потоки каждого нового RFCOMM-сокета заглушке, записанной за адресом
 * устройства; StandIns сопрягает «HC-05» и «OBDII» с адаптером и выдаёт разрешения приложению.
 */
package ru.garnono.ecu.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import androidx.test.core.app.ApplicationProvider
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

/** Устройство по ту сторону сокета: пишет в toApp, читает из fromApp. */
interface StandInPeer {
    fun attach(toApp: OutputStream, fromApp: InputStream)
}

@Implements(BluetoothDevice::class)
class ShadowStandInDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    // Свой сокет на каждое подключение (в Robolectric он один на все устройства).
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val streams = Shadow.extract<ShadowBluetoothSocket>(socket)
        StandIns.peers[device.address]?.attach(streams.inputStreamFeeder, streams.outputStreamSink)
        return socket
    }
}

object StandIns {
    const val ECU_ADDRESS = "00:21:13:00:EC:01"
    const val ELM_ADDRESS = "00:1D:A5:00:0B:D2"

    val peers = ConcurrentHashMap<String, StandInPeer>()

    /** Сопрягает «HC-05» (блок ECU) и «OBDII» (адаптер ELM327) с адаптером Bluetooth. */
    fun bond(ecu: StandInPeer, elm: StandInPeer) {
        peers.clear()
        peers[ECU_ADDRESS] = ecu
        peers[ELM_ADDRESS] = elm
        val devices = listOf("HC-05" to ECU_ADDRESS, "OBDII" to ELM_ADDRESS).map { (name, address) ->
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        }
        @Suppress("DEPRECATION")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())
    }

    /** Разрешения, которые приложение запрашивает кнопкой в верхней панели. */
    fun grantPermissions() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }
}
