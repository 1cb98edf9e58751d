package ru.garnono.ecu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.surfaceDark2

// Integration help: the setup steps, the wiring diagram and the pinout table.
@Composable
private fun IntegrationHelpContent() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "ВАЗ 1111 «Ока» · МеМЗ-967 · 2 цилиндра · 649 см³ · моно-впрыск (1 форсунка)",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )

        // Step numbers are written by hand, so inserting a step means renumbering the ones after
        // it.
        HelpStep("1", "Питание и земля", "7805 или DC-DC на 5 В. Землю логики и силовую землю свести в одной точке у Arduino; форсунка и реле питаются отдельным проводом от АКБ через предохранитель.")
        HelpStep("2", "Прошивка", "Перед прошивкой отключите HC-05 от пинов D0/D1 (используются D8/D9). После прошивки нажмите «Сброс» и «Сохранить в EEPROM» — так применятся defaults для 2 цилиндров.")
        HelpStep("3", "Датчики", "Подключите MAP, IAT, TPS, ECT, Oil по таблице ниже. Холл — на D2 с подтяжкой 4.7k; параметр hallPpr = 1.")
        HelpStep("4", "Исполнители", "Форсунка (high-Z ~12–16 Ом) через MOSFET логического уровня с быстрым диодом. Насос и вентилятор — через реле 12 В.")
        // The D8/D9 pins, the 1k/2k divider and 38400 baud are repeated in step 2, the diagram and
        // the pinout table. Change all four places together. The divider gives 5 V × 2k / (1k +
        // 2k) ≈ 3.33 V on the HC-05 RX.
        HelpStep("5", "Связь", "HC-05 TX → D8 (напрямую), HC-05 RX → D9 через делитель 1k/2k (5 В → 3.3 В). Скорость 38400 бод. НЕ подключайте модуль к D0/D1 — прошивка использует D8/D9. PIN сопряжения 1234.")
        HelpStep("6", "Калибровка", "Снимите АЦП TPS на закрытой/открытой заслонке, укажите диапазон MAP, производительность и мёртвое время форсунки, затем «Отправить в ECU» → «Сохранить в EEPROM».")
        // The 0.649 L here must agree with the 649 cm³ in the header.
        HelpStep("7", "Проверка", "Сначала — на стенде с отключённой форсункой и по лямбда-зонду. Впрыск идёт 1 раз на 720° и рассчитан на весь объём 0.649 л.")

        Text("СХЕМА ПОДКЛЮЧЕНИЯ", color = accentOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        // Horizontal scroll keeps the monospace diagram lines from wrapping. Wrapping would break
        // the column alignment of the ASCII art.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .background(surfaceDark2, RoundedCornerShape(8.dp))
                .padding(10.dp)
        ) {
            // Alignment in this raw string depends on its exact leading spaces and on the
            // monospace font, so don't trim or reindent it.
            Text(
                """VAZ 1111 "OKA" / MEMZ-967 / 2 CYL / 649cc / MONO-POINT
========================================================

                 +12V AKKUMULYATOR
                         |
             +-----------+-----------+
             | 7805 / DC-DC 5V       |
             +-----------+-----------+
                         |
                       +5V ----> MAP, IAT, TPS, ECT, Oil, HALL
                       GND ----> obshchaya tochka (sila + logika)

SENSORY -> ARDUINO NANO        VYHODY -> ISPOLNITELI
---------------------------------------------------------------
A0  MAP  0.2-4.9 V             D4 --R220-- Gate Q1 IRLZ44N --> FORSUNKA
A1  IAT  NTC 10k                         D1 UF4007 parallelno obmotke
A2  TPS  potentsiometr         D5 -----------------------> RELE NASOSA
A3  ECT  NTC 10k               D6 -----------------------> RELE VENTILYATORA
A4  OIL  NTC 10k               D7 -----------------------> Svetodiod
A5  AKB  delitel 22k/10k
D2  HALL 4.7k -> +5V

D8 (RX) <-- HC-05 TX  (napryamuyu, 3.3 V)
D9 (TX) --> HC-05 RX  (delitel 1k/2k: 5 V -> 3.3 V)   UART 38400""",
                color = Color(0xFFC8D6E5), fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Text("РАСПИНОВКА", color = accentOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        // List order is display order. On A5 the 22k/10k divider scales the battery voltage by
        // 10/32, so 14.4 V reads as 4.5 V at the pin.
        val pinout = listOf(
            "D2 / INT0" to "Датчик Холла трамблёра, подтяжка 4.7k к +5 В",
            "D4" to "Форсунка: R220 на затвор MOSFET, диод UF4007 параллельно обмотке",
            "D5" to "Реле бензонасоса (12 В)",
            "D6" to "Реле вентилятора (12 В)",
            "D7" to "Светодиод состояния",
            "D8 / D9" to "D8 = RX Arduino ← HC-05 TX (напрямую); D9 = TX Arduino → HC-05 RX через делитель 1k/2k, 38400 бод",
            "A0" to "MAP: 0.2–4.9 В → 20–250 кПа",
            "A1" to "IAT: NTC 10k (бета 3950)",
            "A2" to "TPS: потенциометр дросселя",
            "A3" to "ECT: NTC 10k, температура жидкости",
            "A4" to "Oil: NTC 10k, температура масла",
            "A5" to "Напряжение АКБ через делитель 22k/10k"
        )
        pinout.forEach { (pin, desc) ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // The fixed 74.dp width lines up all descriptions. The longest label, "D2 / INT0",
                // has to fit in it.
                Text(pin, color = accentOrange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(74.dp))
                // Weight gives the description the rest of the row, so long text wraps inside it
                // instead of overflowing.
                Text(desc, color = Color(0xFFC8D6E5), style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
            }
        }
        Text(
            "Комплект: Arduino Nano, HC-05, 7805/DC-DC, IRLZ44N, UF4007, 4.7k, 1k/2k, R220, реле 12 В ×2, NTC 10k ×3, датчик MAP (MPX4250AP).",
            color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall
        )
    }
}
