/*
 * Renders one collapsible firmware card: a header row with the file name and an arrow and, when
 * expanded, the file's asset text in a scrollable monospace box. This card does not hold its own
 * expansion state. The caller passes a shared openedFile holder, and the card counts as open only
 * while that holder equals its name, so setting the holder to another name collapses this card.
 */
package ru.garnono.ecu.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import ru.garnono.ecu.ui.theme.accentOrange

@Composable
fun ColumnScope.FirmwareCardContent(
    name: String,
    context: Context,
    openedFile: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(name, color = Color.White, style = MaterialTheme.typography.labelSmall)
        // ▲ marks the open card and ▼ a closed one; a null openedFile leaves every card closed.
        Text(
            if (openedFile.value == name) "▲" else "▼", color = accentOrange,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // The expanded card shows the raw asset text of the firmware file
    if (openedFile.value == name) {
        // Reads the whole asset at firmware/<name> as UTF-8 on every composition while the card is
        // open; a missing asset makes open throw.
        val source = context.assets.open("firmware/$name").use { it.readBytes().toString(Charsets.UTF_8) }
        // The box has a fixed 300 dp height and scrolls on both axes; horizontal scrolling lifts
        // the width limit, so long source lines are not wrapped.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .horizontalScroll(rememberScrollState())
                .verticalScroll(rememberScrollState())
                .background(Color(0xFF111820), RoundedCornerShape(6.dp))
                .padding(8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                source, color = Color(0xFFC8D6E5),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
