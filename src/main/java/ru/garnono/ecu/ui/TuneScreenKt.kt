package ru.garnono.ecu.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import ru.garnono.ecu.ui.theme.accentOrange

@Composable
private fun HelpStep(number: String, title: String, text: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(
            number, color = accentOrange, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(20.dp),
        )
        // Takes the width left after the fixed 20dp number column.
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            Text(text, color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Упаковать все файлы из assets/firmware (в порядке имён) в .zip в памяти.
 */
internal fun buildFirmwareZip(context: Context): ByteArray {
    // Sorting fixes the entry order; a null listing becomes empty, giving a zip with no entries.
    val names = context.assets.list("firmware")?.sorted().orEmpty()
    val bos = ByteArrayOutputStream()
    ZipOutputStream(bos).use { zip ->
        for (n in names) {
            zip.putNextEntry(ZipEntry(n))
            // Closes only the asset stream; the zip stays open for later entries.
            context.assets.open("firmware/$n").use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
    // Read only after use has closed the zip, because closing writes the central directory; bytes
    // taken earlier would be an incomplete archive.
    return bos.toByteArray()
}
