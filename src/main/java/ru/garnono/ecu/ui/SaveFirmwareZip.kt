/*
 * Builds the firmware zip in memory, then writes it to the given URI.
 */
package ru.garnono.ecu.ui

import android.content.Context
import android.net.Uri

suspend fun saveFirmwareZip(context: Context, uri: Uri) {
    val bytes = buildFirmwareZip(context)
    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
}
