/*
 * Renders one scrollable dashboard from a single Telemetry snapshot, plus speed, GPS and
 * connection state passed in by the caller. DashboardScreen stacks several sections: a header
 * chip, a large RPM gauge next to a speed card with MAP and TPS cards, rows of metric cards, flag
 * chips and an optional warning card. The source parameter chooses which cards appear. OKA_ECU
 * shows oil, injector and VE/AFR values from Telemetry, and ELM327 shows engine load, fuel rate
 * and runtime from ElmExtra instead. Each progress bar value is computed inline from a fixed
 * range. The only state kept here is scroll position.
 */
package ru.garnono.ecu.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garnono.ecu.data.DataSource
import ru.garnono.ecu.data.ElmExtra
import ru.garnono.ecu.data.Errors
import ru.garnono.ecu.data.Flags
import ru.garnono.ecu.data.Telemetry
import ru.garnono.ecu.ui.theme.accentCyan
import ru.garnono.ecu.ui.theme.accentGreen
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.accentRed
import ru.garnono.ecu.ui.theme.surfaceDark

/**
 * Стрелочный тахометр + метрики.
 * Источник данных — собственный ЭБУ либо OBD-II через ELM327.
 */
@Composable
fun DashboardScreen(
    t: Telemetry,
    speedKph: Float,
    gpsAvailable: Boolean,
    connected: Boolean,
    demo: Boolean,
    source: DataSource = DataSource.OKA_ECU,
    extra: ElmExtra = ElmExtra()
) {
    // Remembering the scroll state keeps the vertical position across recompositions, so new
    // telemetry values do not jump the view back to the top.
    val scroll = rememberScrollState()
    // Errors.messages turns the t.errors value into readable lines. The warning card further down
    // is built only when this collection is non-empty, and it shows one bullet per entry.
    val errors = Errors.messages(t.errors)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ---- Шапка ----
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("ОКА // ECU", color = accentOrange,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold))
            // The order of the branches sets priority. An ELM327 link that is connected beats
            // demo, and demo beats a plain connection. For example, OKA_ECU with demo and
            // connected both true shows the demo label, not the connected one.
            StatusChip(
                text = when {
                    source == DataSource.ELM327 && connected -> "ELM327 · OBD-II"
                    demo -> "ДЕМО-РЕЖИМ"
                    connected -> "ПОДКЛЮЧЕНО"
                    else -> "НЕТ СВЯЗИ"
                },
                color = when {
                    // The colour branches follow the same order as the text branches, so each
                    // label always gets its matching colour.
                    source == DataSource.ELM327 && connected -> accentCyan
                    demo -> accentCyan
                    connected -> accentGreen
                    else -> Color(0xFF8FA0B2)
                }
            )
        }

        // ---- Ряд: taco (RPM) крупно + скорость маленько ----
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The weights add up to 2, so the gauge takes 1.05/2 = 52.5% of the row width left
            // after spacing, and the column on its right takes the rest.
            RpmGauge(rpm = t.rpm, modifier = Modifier.weight(1.05f))
            Column(
                Modifier.weight(0.95f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SpeedCard(speedKph = speedKph, gpsAvailable = gpsAvailable, demo = demo)
                // MAP is scaled against 250 kPa, so 100 kPa gives progress 0.4. TPS below is
                // already a percentage, so it is divided by 100.
                MetricCard("MAP · давление", "%.0f".format(t.mapKpa), "кПа",
                    progress = t.mapKpa / 250f, color = accentCyan)
                MetricCard("TPS · дроссель", "%.0f".format(t.tpsPercent), "%",
                    progress = t.tpsPercent / 100f, color = accentOrange)
            }
        }

        // ---- Сетка остальных ----
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // (ectC + 20) / 140 maps −20..120 °C onto 0..1. For example, 90 °C gives 110/140 ≈
            // 0.79. The warning turns on above 100 °C.
            MetricCard(
                "ЖИДКОСТЬ", "%.1f".format(t.ectC), "°C",
                progress = (t.ectC + 20f) / 140f,          // -20..120
                warning = t.ectC > 100f,
                modifier = Modifier.weight(1f)
            )
            // OBD-II has no oil temperature here, so every argument checks the source on its own.
            // With ELM327 the card shows a dash, a no-PID note, zero progress and no warning.
            // Otherwise −20..130 °C maps to 0..1, with a warning above 120 °C.
            MetricCard(
                "МАСЛО",
                if (source == DataSource.ELM327) "—" else "%.1f".format(t.oilC),
                if (source == DataSource.ELM327) "нет PID" else "°C",
                progress = if (source == DataSource.ELM327) 0f else (t.oilC + 20f) / 150f,
                warning = source != DataSource.ELM327 && t.oilC > 120f,
                modifier = Modifier.weight(1f)
            )
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Intake temperature uses a −20..80 °C range, so 30 °C gives 50/100 = 0.5.
            MetricCard("ВПУСК (IAT)", "%.1f".format(t.iatC), "°C",
                progress = (t.iatC + 20f) / 100f, modifier = Modifier.weight(1f))
            // (batteryV − 9) / 7 spans 9..16 V. For example, 12.6 V gives 3.6/7 ≈ 0.51. The
            // warning turns on below 11 V.
            MetricCard("АКБ", "%.2f".format(t.batteryV), "В",
                progress = (t.batteryV - 9f) / 7f, color = accentGreen,
                warning = t.batteryV < 11f, modifier = Modifier.weight(1f))
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This row swaps its two cards by source. ELM327 shows OBD load and fuel rate from
            // extra, and the own ECU shows injector pulse and VE/AFR from t.
            if (source == DataSource.ELM327) {
                MetricCard("НАГРУЗКА ДВИГАТЕЛЯ", "%.0f".format(extra.engineLoad), "%",
                    progress = extra.engineLoad / 100f, color = accentOrange,
                    modifier = Modifier.weight(1f))
                // Fuel rate is scaled against 30 L/h, so 6 L/h fills 0.2 of the bar.
                MetricCard("РАСХОД ПО OBD", "%.1f".format(extra.fuelRateLph), "л/ч",
                    progress = extra.fuelRateLph / 30f, color = accentGreen,
                    modifier = Modifier.weight(1f))
            } else {
                // The %d format needs injectorUs to be an integer type. Pulse width is scaled
                // against 12000 µs, so 3000 µs gives 0.25.
                MetricCard("ФОРСУНКА", "%d".format(t.injectorUs), "мкс",
                    progress = t.injectorUs / 12000f, color = accentOrange,
                    modifier = Modifier.weight(1f))
                // One card carries two numbers, but the progress bar and the percent unit follow
                // VE only. AFR is printed alongside with one decimal.
                MetricCard("VE / AFR", "%.0f / %.1f".format(t.vePercent, t.afr), "%",
                    progress = t.vePercent / 100f, color = accentCyan,
                    modifier = Modifier.weight(1f))
            }
        }

        // ---- Статус-флаги ----
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip tests one bit of t.flags with a bitwise and. A set bit lights the chip in
            // its accent colour, and a clear bit leaves it grey.
            StatusChip("НАСОС", if (t.flags and Flags.PUMP_ON != 0) accentGreen else Color.Gray)
            StatusChip("ВЕНТИЛЯТОР", if (t.flags and Flags.FAN_ON != 0) accentCyan else Color.Gray)
            StatusChip("ФОРСУНКА", if (t.flags and Flags.INJ_ACTIVE != 0) accentOrange else Color.Gray)
            StatusChip("ПРОГРЕВ", if (t.flags and Flags.WARMUP != 0) accentOrange else Color.Gray)
            StatusChip("РАЗГОН", if (t.flags and Flags.ACCEL != 0) accentGreen else Color.Gray)
            // DECEL_CUT and REV_LIMIT are combined into one mask, so the cutoff chip turns red
            // when either bit is set.
            StatusChip("ОТСЕЧКА", if (t.flags and (Flags.DECEL_CUT or Flags.REV_LIMIT) != 0) accentRed else Color.Gray)
        }

        // ---- Строка OBD-II (только режим ELM327) ----
        if (source == DataSource.ELM327) {
            // Runtime arrives in seconds and is shown as runtimeS divided by 60 in minutes. The
            // line also labels the speed as coming from OBD PID 0D.
            Text(
                "OBD-II: время работы ${extra.runtimeS / 60} мин · скорость по PID 0D",
                color = Color(0xFF8FA0B2),
                style = MaterialTheme.typography.labelSmall
            )
        }

        // ---- Журнал ошибок ----
        if (errors.isNotEmpty()) {
            // The card background is the accent red at 12% alpha, so the bright red heading stands
            // out against it.
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = accentRed.copy(alpha = 0.12f)),
                shape = RoundedCornerShape(14.dp)
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text("ПРЕДУПРЕЖДЕНИЯ", color = accentRed,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    for (m in errors) {
                        Text("• $m", color = Color.White, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // The trailing 60 dp adds empty space at the end of the scrollable column, so the last
        // card can be scrolled up past the bottom edge.
        Spacer(Modifier.height(60.dp))
    }
}

/**
 * Shows the speed passed in as a whole number, with a chip naming its state. Demo takes priority
 * over GPS in the label, and the chip is green when either demo or GPS is true, otherwise grey
 * while waiting.
 */
@Composable
private fun SpeedCard(speedKph: Float, gpsAvailable: Boolean, demo: Boolean) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surfaceDark),
        shape = RoundedCornerShape(14.dp)
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("СКОРОСТЬ", color = Color(0xFF8FA0B2),
                    style = MaterialTheme.typography.labelSmall)
                StatusChip(
                    text = when {
                        demo -> "ДЕМО"
                        gpsAvailable -> "GPS"
                        else -> "ОЖИДАНИЕ GPS"
                    },
                    color = if (gpsAvailable || demo) accentGreen else Color.Gray
                )
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // toInt truncates toward zero rather than rounding, so 59.9 km/h is shown as 59.
                Text(
                    "${speedKph.toInt()}",
                    color = Color.White,
                    style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text("км/ч", modifier = Modifier.padding(start = 6.dp, bottom = 8.dp),
                    color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
