/*
 * Generates synthetic engine telemetry and vehicle speed for display without a real source. start
 * launches one coroutine on the Default dispatcher, which every 50 ms derives each value from sums
 * of sines of a counter t and publishes the results to two StateFlows. Collectors of telemetry and
 * speedKph see only the latest sample. stop cancels the loop, and the next start begins again from
 * t = 0.
 */
package ru.garnono.ecu.data

import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Демо-источник телеметрии: эмулирует плавное движение ДВС и скорость. */
class DemoSource {

    /**
     * The scope itself is never cancelled; stop cancels only the launched job, so start can
     * relaunch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    private val _telemetry = MutableStateFlow(Telemetry())
    val telemetry: StateFlow<Telemetry> = _telemetry.asStateFlow()

    private val _speedKph = MutableStateFlow(0f)
    val speedKph: StateFlow<Float> = _speedKph.asStateFlow()

    fun start() {
        // Prevents a second loop from running alongside the first.
        if (job?.isActive == true) return
        job = scope.launch {
            // Local to each launch, so restarting resets the simulated time.
            var t = 0f
            while (isActive) {
                // Обороты в рабочем диапазоне с «дыханием» и пиками.
                val rpm = (1800 + 1500 * sin(t * 0.7) + 700 * sin(t * 2.3)).toInt()
                    .coerceIn(850, 6200)
                // The raw value stays within 5..65, so the clamp never applies.
                val tps = (35 + 30 * sin(t * 0.45 + 1.2).toFloat()).coerceIn(0f, 100f)
                // Example: tps 35 gives 45 + 19.25 = 64.25 kPa, plus or minus 8 from the fast
                // sine.
                val map = (45 + tps * 0.55f + 8 * sin(t * 3.1).toFloat()).coerceIn(20f, 220f)
                // At t = 0, rpm is 1800, so speed is 1800 / 95 ≈ 18.9 km/h.
                val speed = (rpm / 95f + 12 * sin(t * 0.25).toFloat()).coerceIn(0f, 160f)
                // The drift adds 0.002 per unit of t, so ect can exceed 98 (and set FAN_ON) only
                // after t passes about 3500.
                val ect = 82 + 9 * sin(t * 0.05f) + t * 0.002f // медленно греется
                val oil = ect + 4 + 2 * sin(t * 0.08f)
                val iat = 28 + 6 * sin(t * 0.12f)

                // PUMP_ON is always set. WARMUP is on while the integer part of t is a multiple of 8,
                // about one second in eight.
                val flags = Flags.PUMP_ON or
                    (if (rpm > 5900) Flags.REV_LIMIT else 0) or
                    (if (ect > 98) Flags.FAN_ON else 0) or
                    (if (tps > 70) Flags.ACCEL else 0) or
                    (if (t.toInt() % 8 == 0) Flags.WARMUP else 0)

                // fuelUsedMl and uptimeS both grow linearly with t and restart from zero on each
                // start.
                _telemetry.value = Telemetry(
                    rpm = rpm,
                    mapKpa = map,
                    tpsPercent = tps,
                    iatC = iat,
                    ectC = ect,
                    oilC = oil,
                    batteryV = 13.8f + 0.4f * sin(t * 0.9f),
                    injectorUs = (3200 + tps * 18 + 400 * sin(t * 2f)).toInt(),
                    vePercent = 72 + 15 * sin(t * 0.5f),
                    afr = 14.7f,
                    fuelUsedMl = t * 0.06f,
                    flags = flags,
                    errors = 0,
                    uptimeS = t.toInt(),
                )
                _speedKph.value = speed
                // Steps of 0.05 every 50 ms make t advance by about one per second, which is why
                // uptimeS is t truncated.
                t += 0.05f
                delay(50)
            }
        }
    }

    fun stop() {
        // Cancellation is cooperative; the loop ends at its next delay or isActive check.
        job?.cancel()
        job = null
    }
}
