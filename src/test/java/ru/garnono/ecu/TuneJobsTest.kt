package ru.garnono.ecu

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnono.ecu.stubs.EcuBoard

/** Экран «Тюнинг» и экран разработчика: конфигурация ECU, справка, файлы прошивки. */
@RunWith(AndroidJUnit4::class)
class TuneJobsTest {
    @get:Rule
    val app = AppRule()

    /**
     * Selects editable fields whose whole text equals value. This lets the test count and edit
     * configuration cells by the number they currently show.
     */
    private fun field(value: String) = app.compose.onAllNodes(hasText(value) and hasSetTextAction())

    @Test
    fun reloadEditSendSaveAndReset() {
        // Loading before any connection is refused with a message rather than sending anything.
        app.click("Тюнинг")
        app.click("Загрузить из ECU")
        app.waitFor("Сначала подключитесь к ECU")

        // One VE cell is changed before loading, so a loaded value that differs from the defaults
        // can be seen on screen.
        app.ecu.ve[9] = 96
        app.connectEcu()
        app.click("Тюнинг")
        app.click("Загрузить из ECU")
        app.waitFor("Конфигурация загружена")
        // 0x03 is the board's GET_CONFIG command.
        assertTrue(app.ecu.received.any { it.first == 0x03 })
        // The 64 VE cells default to 70, and cell 9 now holds 96, which leaves 63. No default
        // parameter equals 70, so every match is a VE cell.
        assertEquals(63, field("70").fetchSemanticsNodes().size)
        // 96 is cell 9, 6200 is params[0] and 147 is params[3] of the defaults.
        assertTrue(app.shows("96") && app.shows("6200") && app.shows("147"))

        // Значения зажимаются: VE в 0..255, параметры в 0..65535.
        field("70")[0].performTextReplacement("300")
        // 70000 lies above the 0..65535 parameter range.
        field("6200")[0].performTextReplacement("70000")
        // 150 is inside the range and should be kept as typed.
        field("147")[0].performTextReplacement("150")
        // 300 typed into a VE cell must show as 255.
        app.waitFor("255")
        assertTrue(app.shows("65535"))

        // The log is cleared so the counts below cover only this send.
        app.ecu.received.clear()
        app.click("Отправить в ECU")
        app.waitFor("Настройки отправлены в ECU")
        // 16 parameter writes (0x01) and 64 VE writes (0x02) mean every value is sent, not only
        // the edited ones.
        assertEquals(16, app.ecu.received.count { it.first == 0x01 })
        assertEquals(64, app.ecu.received.count { it.first == 0x02 })
        // The first field showing 70 is checked to be VE index 0, and cell 9 keeps its loaded 96.
        assertEquals(255, app.ecu.ve[0])
        assertEquals(96, app.ecu.ve[9])
        assertEquals(listOf(65535, 150), listOf(app.ecu.params[0], app.ecu.params[3]))

        app.click("Сохранить в EEPROM")
        // The board sets eeprom only on command 0x07, so the test polls until that command has
        // arrived. second holds the VE copy.
        app.waitUntil { app.ecu.eeprom != null }
        assertEquals(255, app.ecu.eeprom!!.second[0])

        app.click("Сброс")
        // 0x06 restores the board's defaults. The screen then drops its loaded configuration,
        // which the check below confirms.
        app.waitUntil { app.ecu.received.any { it.first == 0x06 } }
        assertTrue(app.shows("Конфигурации нет", substring = true))
        assertArrayEquals(EcuBoard.DEFAULT_PARAMS, app.ecu.params)
    }

    @Test
    fun integrationHelpOpensAndCloses() {
        app.click("Тюнинг")
        app.click("ИНТЕГРАЦИЯ · ИНСТРУКЦИЯ И СХЕМА")
        assertTrue(app.shows("СХЕМА ПОДКЛЮЧЕНИЯ") && app.shows("РАСПИНОВКА") && app.shows("Питание и земля"))
        // The same header toggles the panel, so a second click collapses it.
        app.click("ИНТЕГРАЦИЯ · ИНСТРУКЦИЯ И СХЕМА")
        assertFalse(app.shows("РАСПИНОВКА"))
    }

    @Test
    fun firmwareFilesAreListedAndSavedAsZip() {
        app.click("Тюнинг")
        app.click("ПРОШИВКА · ИСХОДНЫЕ ФАЙЛЫ")
        assertTrue(app.shows("PROTOCOL.txt") && app.shows("README.txt"))
        app.click("Скачать архив прошивки (ZIP)")
        // The returned file is read below as the saved archive.
        val file = app.answerPicker(".zip")
        app.waitFor("Архив прошивки сохранён")
        // The test waits for bytes in the file as well as the message before opening it as a ZIP.
        app.waitUntil { file.length() > 0 }
        ZipFile(file).use { zip ->
            assertEquals(listOf("PROTOCOL.txt", "README.txt"), zip.entries().toList().map { it.name })
            val text = zip.getInputStream(zip.getEntry("README.txt")).readBytes().toString(Charsets.UTF_8)
            // The archived README must be byte for byte the asset firmware/README.txt.
            assertEquals(app.activity.assets.open("firmware/README.txt").readBytes().toString(Charsets.UTF_8), text)
        }
    }

    @Test
    fun developerScreenOpensOneFileAtATime() {
        app.click("Разработчик")
        app.click("README.txt")
        app.waitFor("исходные файлы прошивки Arduino", substring = true)
        app.click("PROTOCOL.txt")
        app.waitFor("CRC считается только по DATA", substring = true)
        // Opening PROTOCOL.txt must replace the README text, not add to it.
        assertFalse(app.shows("исходные файлы прошивки Arduino", substring = true))
    }
}
