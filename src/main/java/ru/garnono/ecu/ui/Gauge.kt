/*
 * Three stateless Compose widgets for an engine dashboard: a round tachometer, a metric card with
 * a fill bar, and a pill-shaped status chip. Each draws only from its parameters, so the caller
 * passes new values and Compose redraws the widget. The tachometer stacks a hand-drawn Canvas and
 * a centred text Column in one square Box. Theme accent and surface colors are chosen by the
 * redline thresholds or by a warning flag.
 */
package ru.garnono.ecu.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garnono.ecu.ui.theme.accentCyan
import ru.garnono.ecu.ui.theme.accentOrange
import ru.garnono.ecu.ui.theme.accentRed
import ru.garnono.ecu.ui.theme.surfaceDark
import ru.garnono.ecu.ui.theme.surfaceDark2

/**
 * Аналоговый тахометр: дуга с цветными сегментами и редлайном, шкала, стрелка и
 * центральный цифровой блок. Нарисован вручную через Canvas.
 */
@Composable
fun RpmGauge(
    rpm: Int,
    maxRpm: Int = 7000,
    redline: Int = 6000,
    modifier: Modifier = Modifier,
) {
    // The clamped value moves only the needle, while the text shows the raw rpm. With maxRpm 7000,
    // an rpm of 8000 pins the needle at the end of the arc but still prints 8000.
    val clamped = rpm.coerceIn(0, maxRpm)

    Box(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.Center,
    ) {
        // The Canvas fills the square Box, and the Column declared after it is drawn on top.
        Canvas(modifier = Modifier.matchParentSize()) {
            val stroke = 14.dp.toPx()
            // The radius gives up half a stroke on each side because a stroke is centred on its
            // path, so the thick arc stays inside the canvas.
            val radius = (size.minDimension - stroke) / 2f
            // Compose measures angles in degrees clockwise from 3 o'clock, with y growing
            // downward. Starting at 135° (lower left) and sweeping 270° ends at 45° (lower right),
            // which leaves a gap at the bottom.
            val startAngle = 135f
            val sweepTotal = 270f
            val cx = center.x
            val cy = center.y

            // фоновая дуга
            drawArc(
                color = surfaceDark2,
                startAngle = startAngle,
                sweepAngle = sweepTotal,
                useCenter = false,
                topLeft = Offset(cx - radius, cy - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )

            // цветные сегменты шкалы, красный после redline
            val segments = 42
            // Each of the 42 segments is drawn over the background arc without round caps, so the
            // colored band keeps square ends.
            for (i in 0 until segments) {
                val segStart = startAngle + (sweepTotal * i / segments)
                // A plain segment spans 270/42 ≈ 6.43°. The extra 1.4° makes each segment overlap
                // the next, so no seams show between them.
                val segSweep = (sweepTotal / segments) + 1.4f
                // A segment's color comes from the rpm at its start. With the defaults, segment 27
                // is at 7000·27/42 = 4500 (75% of 6000) and turns orange, and segment 36 is at
                // 6000 and turns red.
                val segValue = maxRpm.toFloat() * i / segments
                val color = when {
                    segValue >= redline -> accentRed
                    segValue >= redline * 0.75f -> accentOrange
                    else -> accentCyan
                }
                drawArc(
                    color = color,
                    startAngle = segStart,
                    sweepAngle = segSweep,
                    useCenter = false,
                    topLeft = Offset(cx - radius, cy - radius),
                    size = Size(radius * 2, radius * 2),
                    style = Stroke(width = stroke),
                )
            }

            // деления
            for (i in 0..14) {
                // There are 15 ticks, spaced 270/14 ≈ 19.3° apart. With maxRpm 7000 that is one
                // tick every 500 rpm.
                val a = Math.toRadians((startAngle + sweepTotal * i / 14f).toDouble())
                val cos = kotlin.math.cos(a).toFloat()
                val sin = kotlin.math.sin(a).toFloat()
                // Ticks lie inside the arc, running from 0.7 to 2 stroke widths in from the arc's
                // path radius.
                val outer = radius - stroke * 0.7f
                val inner = radius - stroke * 2.0f
                drawLine(
                    color = Color.White.copy(alpha = 0.75f),
                    start = Offset(cx + cos * inner, cy + sin * inner),
                    end = Offset(cx + cos * outer, cy + sin * outer),
                    strokeWidth = if (i % 2 == 0) 2.dp.toPx() else 1.dp.toPx(),
                )
            }

            // стрелка
            val ratio = clamped.toFloat() / maxRpm
            // The needle angle is linear in ratio. For example, 3500 of 7000 gives 135 + 135 =
            // 270°, which points straight up.
            val needleAngle = Math.toRadians((startAngle + sweepTotal * ratio).toDouble())
            val nc = kotlin.math.cos(needleAngle).toFloat()
            val ns = kotlin.math.sin(needleAngle).toFloat()
            // The needle ends 2.4 strokes in from the arc, just short of the tick marks' inner
            // ends.
            val needleLen = radius - stroke * 2.4f
            // The start point is shifted 14 px opposite to the needle direction, which forms a
            // short tail behind the hub.
            drawLine(
                color = Color.White,
                start = Offset(cx - nc * 14f, cy - ns * 14f),
                end = Offset(cx + nc * needleLen, cy + ns * needleLen),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
            // The hub circles are drawn after the needle so they cover its base.
            drawCircle(color = surfaceDark, radius = 11.dp.toPx(), center = center)
            drawCircle(color = accentOrange, radius = 5.dp.toPx(), center = center)
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("ОБОРОТЫ", color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
            Text(
                text = rpm.toString(),
                color = Color.White,
                style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.Bold),
            )
            Text("об/мин", color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Карточка метрики с подписью, числом, единицей и полосой заполнения. */
@Composable
fun MetricCard(
    label: String,
    value: String,
    unit: String,
    progress: Float,
    color: Color = accentCyan,
    warning: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // When warning is true, both the value text and the bar turn red, overriding the color
    // parameter.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceDark),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(label, color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = value,
                    color = if (warning) accentRed else Color.White,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                )
                Spacer(Modifier.width(4.dp))
                Text(unit, color = Color(0xFF8FA0B2), style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(8.dp))
            // Progress is clamped to 0..1 before use.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp)),
                color = if (warning) accentRed else color,
                trackColor = surfaceDark2,
            )
        }
    }
}

/** Бейдж статуса. */
@Composable
fun StatusChip(text: String, color: Color, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent of the size, which gives fully round ends. The clip
    // comes before the background so the tint follows the pill shape, and the padding comes after
    // it so the tint also fills the padded area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        // The text keeps the full color while the background uses the same color at 16% alpha.
        Text(text, color = color, style = MaterialTheme.typography.labelSmall)
    }
}
