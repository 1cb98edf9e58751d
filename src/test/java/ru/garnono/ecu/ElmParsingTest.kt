package ru.garnono.ecu

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnono.ecu.data.Elm327Repository
import ru.garnono.ecu.stubs.Elm327Adapter

/** Разбор ответов ELM327 в Elm327Repository против заглушки адаптера. */
@RunWith(AndroidJUnit4::class)
class ElmParsingTest {
    private val car = Elm327Adapter()
    private lateinit var server: ServerSocket
    private lateinit var elm: Elm327Repository

    @Before
    fun setUp() {
        server = car.listen()
        elm = Elm327Repository(ApplicationProvider.getApplicationContext())
        // The lists are cleared so each test sees only the codes it adds itself.
        car.storedCodes.clear()
        car.pendingCodes.clear()
        car.permanentCodes.clear()
    }

    @After
    fun tearDown() {
        elm.release()
        server.close()
    }

    /**
     * runBlocking waits for the suspending connect, and getOrThrow turns a failed Result into an
     * exception that fails the test.
     */
    private fun connect() = runBlocking { elm.connectWifi("127.0.0.1", server.localPort).getOrThrow() }

    @Test
    fun codeLettersPaddingRepeatsAndMil() {
        car.storedCodes += listOf("P0133", "C0035", "B1234", "U0100", "P0133")
        car.pendingCodes += "P0171"
        connect()
        val snapshot = elm.snapshot.value
        // The repeated P0133 appears once, the stored codes keep their order, and the pending code
        // comes after them.
        assertEquals(listOf("P0133", "C0035", "B1234", "U0100", "P0171"), snapshot.dtcs.map { it.code })
        assertEquals(listOf("Активные", "Ожидающие"), snapshot.dtcs.map { it.group }.distinct())
        assertTrue(snapshot.milOn)
        assertEquals(5, snapshot.dtcCount)
    }

    @Test
    fun noCodesMeansMilOffAndShortVinIsDash() {
        // An eight-character VIN must be reported as a dash.
        car.vin = "JT2AE09W"
        connect()
        assertFalse(elm.snapshot.value.milOn)
        assertEquals(0, elm.snapshot.value.dtcCount)
        assertTrue(elm.snapshot.value.dtcs.isEmpty())
        assertEquals("—", elm.info.value.vin)
    }
}
