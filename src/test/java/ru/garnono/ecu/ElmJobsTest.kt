package ru.garnono.ecu

import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnono.ecu.data.AppContainer

/** Работы с источником «ELM327 · OBD-II»: адаптер по Bluetooth и WiFi, экран OBD, коды, CSV. */
@RunWith(AndroidJUnit4::class)
class ElmJobsTest {
    @get:Rule
    val app = AppRule()

    /**
     * CHECK ENGINE serves as the marker that the OBD screen has rendered with adapter data.
     */
    private fun openObd() {
        app.click("OBD")
        app.waitFor("CHECK ENGINE")
    }

    @Test
    fun switchingSourceChangesTabsAndDropsEcuLink() {
        app.connectEcu()
        // Demo is switched on first so the test can check that changing the source turns it off
        // along with the ECU link.
        app.click("Демо-режим")
        app.click("ELM327 · OBD-II")
        app.waitFor("OBD")
        assertFalse(app.shows("Тюнинг") || app.shows("Разработчик") || app.shows("Приборы"))
        assertTrue(app.shows("ELM327 · OBD-II") && app.shows("Лог"))
        app.waitUntil { !AppContainer.bluetooth.connected.value && !AppContainer.demoMode.value }
    }

    @Test
    fun bluetoothAdapterFillsObdScreen() {
        app.selectElmSource()
        app.click("OBDII")
        app.click("Подключить по Bluetooth")
        app.waitFor("ELM327 Bluetooth подключён")
        // containsAll ignores order and extra commands; it only requires each setup and identity
        // query to have been sent.
        assertTrue(app.elm.commands.containsAll(listOf("ATZ", "ATS1", "ATDP", "0100", "0902", "090A")))
        app.waitFor("Поддерживаемые PID: 9E 7E 80 03")

        openObd()
        app.waitFor("820")
        for (text in listOf("AUTO, ISO 15765-4 (CAN 11/500)", "XTA21150053740141", "ECM-EngineControl",
            "Обороты", "Напряжение АКБ", "14.1", "P0300", "P0171", "Бедная смесь, ряд 1",
            "Активные", "Ожидающие", "Постоянные", "820.0 об/мин")) {
            assertTrue(text, app.shows(text))
        }
        assertEquals(2, app.compose.onAllNodes(hasText("P0133")).fetchSemanticsNodes().size)
    }

    @Test
    fun wifiConnectsToTypedPortAndDisconnects() {
        // ServerSocket(0) takes a free port and use closes it at once, leaving a port with nothing
        // listening, so the first connect must fail.
        val closed = ServerSocket(0).use { it.localPort }
        app.connectElmWifi(closed)
        app.waitFor("Ошибка ELM327 WiFi", substring = true)
        assertFalse(AppContainer.elm.connected.value)

        app.connectElmWifi()
        app.waitFor("ELM327 WiFi подключён")
        openObd()
        assertTrue(app.shows("XTA21150053740141"))

        app.click("Настройки")
        app.click("Отключить")
        app.click("OBD")
        app.waitFor("○ ELM327 не подключён")
    }

    @Test
    fun readCodesTakesFreshSnapshotAndReportGoesToClipboard() {
        app.connectElmWifi()
        openObd()
        // Codes are added after connecting, so they appear only if Считать коды queries the
        // adapter again instead of reusing the first snapshot.
        app.elm.storedCodes.addAll(listOf("C0035", "U0100"))
        app.click("Считать коды")
        app.waitFor("C0035")
        assertTrue(app.shows("U0100") && app.shows("4"))

        app.click("Скопировать отчёт")
        val report = app.clipboard()
        for (text in listOf("VIN: XTA21150053740141", "CHECK ENGINE: ВКЛ, кодов: 4", "Обороты: 820.0 об/мин",
            "P0133 [Активные]", "C0035 [Активные] Код C0035 — описание отсутствует в словаре", "P0171 [Ожидающие]",
            "--- Стоп-кадр ---\nОбороты: 820.0 об/мин")) {
            assertTrue(text, report.contains(text))
        }
    }

    @Test
    fun clearCodesAfterConfirmDropsCodesAndFreezeFrame() {
        app.connectElmWifi()
        openObd()
        app.click("Сбросить коды и стоп-кадр")
        app.click("Сбросить")
        app.waitFor("Коды ошибок очищены")
        assertTrue(app.elm.commands.contains("04") && app.elm.storedCodes.isEmpty())
        app.waitFor("Стоп-кадр отсутствует")
        assertFalse(app.shows("CHECK ENGINE") || app.shows("P0300") || app.shows("P0171"))
        assertTrue(app.shows("P0133"))
    }

    @Test
    fun csvLogRecordsElmTelemetry() {
        app.connectElmWifi()
        app.waitFor("ELM327 WiFi подключён")
        app.click("Выбрать файл CSV")
        val file = app.answerPicker(".csv")
        app.waitFor("CSV-лог создан")
        // Waits for a row whose rpm field is 820 and checks that row rather than simply the first
        // one.
        app.waitUntil { file.readLines().any { it.split(";")[1] == "820" } }
        val row = file.readLines().first { it.split(";")[1] == "820" }.split(";")
        // Fields 1 to 5 are rpm, kpa, tps%, iat and ect, matching the CSV header checked in
        // EcuJobsTest; field 7 is volt.
        assertEquals(listOf("820", "35.0", "12.2", "24.0", "88.0"), row.subList(1, 6))
        assertEquals("14.10", row[7])
    }
}
