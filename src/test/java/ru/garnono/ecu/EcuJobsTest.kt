package ru.garnono.ecu

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.AppLogger

/** Работы с источником «OKA ECU»: запуск, подключение, приборы, демо, GPS, CSV, пинг. */
@RunWith(AndroidJUnit4::class)
class EcuJobsTest {
    @get:Rule
    val app = AppRule()

    @Test
    fun startLogsDevicesAndShowsDashboard() {
        val log = AppLogger.text()
        // The activity has already started when the test body runs, so the startup and
        // paired-device lines are in the log before the first assertion.
        assertTrue(log, log.contains("APP: Запуск ОКА-ECU, Android"))
        assertTrue(log, log.contains("BT: Сопряжено: HC-05 · 00:21:13:00:EC:01"))
        assertTrue(log, log.contains("BT: Сопряжено: OBDII · 00:1D:A5:00:0B:D2"))
        for (text in listOf("ОКА // ECU", "ARDUINO ECU · HC-05", "Приборы", "Тюнинг", "Настройки", "Разработчик", "Лог", "НЕТ СВЯЗИ")) {
            assertTrue(text, app.shows(text))
        }
    }

    @Test
    fun connectFillsDashboardAndDisconnectDropsLink() {
        app.click("Настройки")
        app.click("Подключиться")
        // With no device selected, Подключиться only prompts; connectEcu then selects HC-05 and
        // connects.
        app.waitFor("Выберите устройство в настройках")

        app.connectEcu()
        app.waitUntil { app.ecu.received.any { it.first == 0x08 } }
        app.ecu.rpm = 3100
        app.ecu.batteryV = 10.4f
        app.click("Приборы")
        app.waitFor("3100")
        assertTrue(app.shows("ПОДКЛЮЧЕНО"))
        // 10.4f volts is shown with two decimals and, being low, also raises the low-voltage
        // warning line.
        assertTrue(app.shows("10.40"))
        assertTrue(app.shows("• Низкое напряжение"))

        app.click("Настройки")
        app.click("Отключиться")
        app.waitFor("Нет соединения")
        app.click("Приборы")
        app.waitFor("НЕТ СВЯЗИ")
    }

    @Test
    fun demoRunsOnDashboardUntilSourceIsElm() {
        app.click("Настройки")
        app.click("Демо-режим")
        app.click("Приборы")
        app.waitFor("ДЕМО-РЕЖИМ")
        // Waits for the demo generator to report at least 850 rpm, proving it runs before the
        // source switch stops it.
        app.waitUntil { AppContainer.demo.telemetry.value.rpm >= 850 }
        app.selectElmSource()
        app.waitUntil { !AppContainer.demoMode.value }
        app.click("ОКА ECU · Arduino")
        app.click("Приборы")
        app.waitFor("НЕТ СВЯЗИ")
    }

    @Test
    fun gpsFixGivesSpeed() {
        val manager = app.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.62; speed = 12.5f; time = System.currentTimeMillis()
        })
        // The fix speed is in metres per second: 12.5 × 3.6 gives 45 km/h on screen.
        app.waitFor("45")
        assertTrue(app.shows("GPS"))
    }

    @Test
    fun csvLogGetsHeaderAndRowsWhileLoggingIsOn() {
        app.connectEcu()
        app.click("Выбрать файл CSV")
        val file = app.answerPicker(".csv")
        app.waitFor("CSV-лог создан")
        // Waits for the header plus at least two data rows.
        app.waitUntil { file.readLines().size >= 3 }
        val lines = file.readLines()
        assertEquals("time;rpm;kpa;tps%;iat;ect;oil;volt;inj_us;ve;afr;fuel_ml;speed_gps;flags;errors", lines[0])
        val row = lines[1].split(";")
        assertEquals(15, row.size)
        assertEquals(listOf("900", "32.8", "4.0"), row.subList(1, 4))
        assertEquals("13.80", row[7])

        app.click("Запись CSV-лога")
        val stopped = file.readLines().size
        // Waits 700 ms with logging off and expects no new rows; turning logging back on must
        // append again.
        Thread.sleep(700)
        app.compose.waitForIdle()
        assertEquals(stopped, file.readLines().size)
        app.click("Запись CSV-лога")
        app.waitUntil { file.readLines().size > stopped }
    }

    @Test
    fun logScreenCopiesSavesClearsAndPings() {
        app.click("Лог")
        assertTrue(app.shows("ARDUINO ECU · принято 0 байт · 0 кадров · CRC-ошибок 0"))
        assertTrue(app.shows("Байтов нет", substring = true))
        AppLogger.log("UI", "первая запись")
        AppLogger.log("UI", "вторая запись")
        app.compose.waitForIdle()
        // Collects every log line containing " запись" in tree order, so index 0 is the topmost.
        val order = app.compose.onAllNodes(hasText(" запись", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Сверху — новейшая запись.
        assertTrue(order.toString(), order[0].endsWith("UI: вторая запись"))

        app.click("Скопировать лог")
        app.waitFor("Лог скопирован — вставьте в сообщение")
        assertEquals(AppLogger.text(), app.clipboard())
        app.click("Сохранить в файл")
        val saved = app.answerPicker(".txt")
        app.waitUntil { saved.length() > 0 }
        assertTrue(saved.readText().contains("UI: вторая запись"))
        app.click("Очистить")
        assertFalse(app.shows("UI: вторая запись", substring = true))

        app.connectEcu()
        // Counts the pings already sent, including any sent on connect, so the wait below expects
        // exactly one more from the button.
        val pings = app.ecu.received.count { it.first == 0x08 }
        app.click("Лог")
        app.click("Пинг Arduino")
        app.waitUntil { app.ecu.received.count { it.first == 0x08 } == pings + 1 }
        // 0x80 is the acknowledgement reply, as in ProtocolTest.
        app.waitFor("ECU: Ответ(cmd=0x80, len=1)", substring = true)
        app.waitFor("кадров", substring = true)
        assertFalse(app.shows("Байтов нет", substring = true))
    }

    @Test
    fun settingsProbeSendsPing() {
        app.connectEcu()
        val pings = app.ecu.received.count { it.first == 0x08 }
        app.click("Проверить связь (PING)")
        app.waitUntil { app.ecu.received.count { it.first == 0x08 } == pings + 1 }
    }

    @Test
    fun elmAdapterOnEcuLinkIsDetected() {
        app.connectEcu("OBDII")
        app.waitFor("Ответил адаптер ELM327", substring = true)
        assertTrue(AppLogger.text().contains("Подключено устройство ELM327"))
    }
}
