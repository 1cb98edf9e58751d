/*
 * Checks the data rules the screens rely on, each against a fixed input. Errors.messages turns an
 * ECU error byte into messages. DtcDictionary.describe looks up trouble codes. CsvLogger formats
 * rows, and its behaviour after a write failure is checked through a Robolectric content stream.
 * AppLogger caps its journal.
 */
package ru.garnono.ecu

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.garnono.ecu.data.AppLogger
import ru.garnono.ecu.data.CsvLogger
import ru.garnono.ecu.data.DtcDictionary
import ru.garnono.ecu.data.Errors
import ru.garnono.ecu.data.Telemetry

/** Правила, на которых стоят работы: ошибки ECU, словарь кодов, CSV-логгер, журнал. */
@RunWith(AndroidJUnit4::class)
class RulesTest {

    @Test
    fun errorMessagesInBitOrderIgnoringHighBits() {
        // 0x06 sets bits 1 and 2. The expected order shows that messages follow bit order, lowest
        // bit first.
        assertEquals(listOf("Перегрев жидкости", "Низкое напряжение"), Errors.messages(0x06))
        // 0x41 | 0x80 | 0x100 = 0x1C1. Only bits 0 and 6 give messages, so 0x80 and 0x100 must add
        // nothing to the list.
        assertEquals(listOf("MAP: нет сигнала", "Высокая t° впуска"), Errors.messages(0x41 or 0x80 or 0x100))
        // With no bits set the result is an empty list, not an error.
        assertEquals(emptyList<String>(), Errors.messages(0))
    }

    @Test
    fun dtcDictionaryIgnoresCaseAndFallsBack() {
        // The code is given in lower case, so the lookup must ignore case.
        assertEquals("Случайные/повторяющиеся пропуски зажигания", DtcDictionary.describe("p0300"))
        // A code missing from the dictionary gets a sentence built around the code itself instead
        // of null.
        assertEquals("Код B1234 — описание отсутствует в словаре", DtcDictionary.describe("B1234"))
    }

    @Test
    fun csvUsesDotDecimalsAndSemicolonsAndGoesQuietAfterWriteFailure() {
        val uri = Uri.parse("content://ru.garnono.test/log.csv")
        val writes = mutableListOf<String>()
        // Only write(ByteArray) is overridden, so the test expects CsvLogger to emit each line in
        // one such call. The header, the first row and the second row are calls 1 to 3, and call 3
        // throws.
        val out = object : ByteArrayOutputStream() {
            override fun write(b: ByteArray) {
                writes.add(String(b))
                if (writes.size == 3) throw IOException("диск полон")
            }
        }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.contentResolver).registerOutputStream(uri, out)
        val saved = Locale.getDefault()
        // The German locale formats decimals with a comma, so the dots asserted below prove the
        // logger ignores the default locale.
        Locale.setDefault(Locale.GERMANY)
        try {
            val csv = CsvLogger(context)
            csv.start(uri)
            csv.log(Telemetry(rpm = 900, mapKpa = 32.75f, batteryV = 13.8f, afr = 14.7f, flags = 3), 45.5f)
            csv.log(Telemetry(rpm = 950), 0f)
            csv.log(Telemetry(rpm = 990), 0f)
        } finally {
            // The locale is restored in finally so that later tests keep the default one.
            Locale.setDefault(saved)
        }
        assertEquals("time;rpm;kpa;tps%;iat;ect;oil;volt;inj_us;ve;afr;fuel_ml;speed_gps;flags;errors\n", writes[0])
        val row = writes[1].trimEnd().split(";")
        // Columns 1 to 3 are rpm, kpa and tps%. 32.75 is exact in a float and rounds to one
        // decimal, giving 32.8. tps was never set, so it prints 0.0.
        assertEquals(listOf("900", "32.8", "0.0"), row.subList(1, 4))
        // Columns 7 to 14 are volt (two decimals), inj_us, ve, afr, fuel_ml, speed_gps, flags and
        // errors. 45.5 comes from the second argument of log, not from Telemetry.
        assertEquals(listOf("13.80", "0", "0.0", "14.7", "0.0", "45.5", "3", "0"), row.subList(7, 15))
        // The third log comes after the failed write and must make no write call at all.
        assertEquals(3, writes.size)
    }

    @Test
    fun loggerKeepsNewest800() {
        // AppLogger is a process-wide object, so it is cleared first to keep entries from other
        // tests out of the count.
        AppLogger.clear()
        repeat(805) { AppLogger.log("T", "n$it") }
        val entries = AppLogger.entries.value
        // 805 entries go in as n0..n804. The cap of 800 drops the five oldest, so the first one
        // left is n5.
        assertEquals(800, entries.size)
        assertEquals(listOf("n5", "n804"), listOf(entries.first().message, entries.last().message))
        // The tag/message pair is rendered as "[INFO] T: n804", so log without a level is recorded
        // at INFO level.
        assertTrue(AppLogger.text().endsWith("[INFO] T: n804"))
    }
}
