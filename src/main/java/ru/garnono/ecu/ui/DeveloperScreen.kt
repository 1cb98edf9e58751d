/*
 * Lists the files under the firmware asset folder as a scrolling column of cards, sorted by name,
 * and lets only one card be open at a time. The screen owns a single openedFile state that holds
 * the open card's name or null. It hands that state to FirmwareCardContent for every card and
 * flips it from each card's click handler, so opening one card closes the one that was open
 * before.
 */
package ru.garnono.ecu.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.surfaceDark

/**
 * Экран разработчика: файлы прошивки из assets/firmware, по карточке на файл; нажатие открывает
 * текст файла, открыта не больше одной карточки.
 */
@Composable
fun DeveloperScreen() {
    val context = LocalContext.current
    val openedFile = remember { mutableStateOf<String?>(null) }
    // AssetManager.list returns null for a missing path, which becomes an empty list so no cards
    // render; remember keeps the listing from being re-read on every recomposition.
    val files = remember { (context.assets.list("firmware") ?: emptyArray()).sorted() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("ПРОШИВКА · ИСХОДНЫЕ ФАЙЛЫ", color = accentOrange,
            style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        files.forEach { name ->
            Card(
                Modifier
                    .fillMaxWidth()
                    .clickable { openedFile.value = if (openedFile.value == name) null else name },
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceDark)
            ) {
                FirmwareCardContent(name, context, openedFile)
            }
        }
    }
}
