/*
 * Writes telemetry samples as semicolon-separated text lines to a document addressed by a content
 * Uri. start opens the target and writes the header, log appends one line per call, and stop
 * flushes and closes; all three lock the same instance, so a line is never written during a close.
 * A failed write drops the stream, and later log calls write nothing until start runs again.
 */
package ru.garnono.ecu.data

import android.content.Context
import android.net.Uri
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Простой CSV-логгер телеметрии. Пишет строки по запросу поверх SAF Uri. */
class CsvLogger(private val context: Context) {

    /**
     * Null while no document is open, so log is then a no-op.
     */
    private var stream: OutputStream? = null
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    @Synchronized
    fun start(uri: Uri) {
        // Closes any earlier document, so start may be called again to switch files.
        stop()
        // Mode "wt" truncates existing content; if the resolver returns null, stream stays null.
        stream = context.contentResolver.openOutputStream(uri, "wt")?.also {
            val header =
                "time;rpm;kpa;tps%;iat;ect;oil;volt;inj_us;ve;afr;fuel_ml;speed_gps;flags;errors\n"
            it.write(header.toByteArray())
            it.flush()
        }
    }

    @Synchronized
    fun log(t: Telemetry, speedKph: Float) {
        // Field order must match the header's fifteen columns; Locale.US keeps the decimal point a
        // dot in every locale.
        val line = listOf(
            dateFormat.format(Date()),
            t.rpm,
            "%.1f".format(Locale.US, t.mapKpa),
            "%.1f".format(Locale.US, t.tpsPercent),
            "%.1f".format(Locale.US, t.iatC),
            "%.1f".format(Locale.US, t.ectC),
            "%.1f".format(Locale.US, t.oilC),
            "%.2f".format(Locale.US, t.batteryV),
            t.injectorUs,
            "%.1f".format(Locale.US, t.vePercent),
            "%.1f".format(Locale.US, t.afr),
            "%.1f".format(Locale.US, t.fuelUsedMl),
            "%.1f".format(Locale.US, speedKph),
            t.flags,
            t.errors,
        ).joinToString(";")
        try {
            stream?.write((line + "\n").toByteArray())
        } catch (e: Exception) {
            // Any write failure closes the document rather than retrying.
            stop()
        }
    }

    @Synchronized
    fun stop() {
        try {
            // use closes the stream even when flush throws.
            stream?.use { it.flush() }
        } catch (_: Exception) {
        }
        stream = null
    }
}
