package ru.garnono.ecu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.garnono.ecu.ui.theme.surfaceDark2

// Read-only table cell with a fixed width.
@Composable
private fun CellText(
    text: String,
    width: Dp,
    color: Color = Color(0xFF8FA0B2)
) {
    // The padding sits inside the fixed width, so text gets width minus 4.dp.
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.width(width).padding(2.dp)
    )
}

// Single-line numeric input cell of the tuning table.
@Composable
private fun EditableCell(value: String, onValue: (String) -> Unit) {
    // Holds no state, so the caller must store each string from onValue and pass it back as value,
    // or edits vanish. The number keyboard does not filter pasted text. The first padding leaves a
    // gap outside the background; the second pads text inside it.
    BasicTextField(
        value = value,
        onValueChange = onValue,
        singleLine = true,
        textStyle = TextStyle(
            color = Color.White,
            fontWeight = FontWeight.Bold
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier
            .width(48.dp)
            .padding(2.dp)
            .background(surfaceDark2, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 8.dp)
    )
}
