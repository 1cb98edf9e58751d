/*
 * Holds the ECU data model: an immutable telemetry snapshot, descriptions of sixteen ECU settings,
 * and two eight-point axes of RPM and MAP values. Each setting entry gives a label, a unit and a
 * hint, and the hints show values kept as scaled integers, for example 147 at ×10 reads as 14.7.
 */
package ru.garnono.ecu.data

/**
 * Every field defaults to zero or false, so a zero speedObdKph alone cannot tell standstill from
 * missing OBD data; hasObdSpeed carries that.
 */
data class Telemetry(
    val rpm: Int = 0,
    val mapKpa: Float = 0f,
    val tpsPercent: Float = 0f,
    val iatC: Float = 0f,
    val ectC: Float = 0f,
    val oilC: Float = 0f,
    val batteryV: Float = 0f,
    val injectorUs: Int = 0,
    val vePercent: Float = 0f,
    val afr: Float = 0f,
    val fuelUsedMl: Float = 0f,
    val dutyPercent: Float = 0f,
    val flags: Int = 0,
    val errors: Int = 0,
    val uptimeS: Int = 0,
    val hallPulses: Int = 0,
    val fwVersion: Int = 0,
    // Скорость по OBD и признак её наличия
    val speedObdKph: Float = 0f,
    val hasObdSpeed: Boolean = false,
)

/** Описание параметров ECU. */
val PARAM_META = listOf(
    ParamMeta("Лимит оборотов", "об/мин", "Отсечка топлива при достижении"),
    ParamMeta("Произв. форсунки", "г/мин ×10", "Например 1100 = 110 г/мин"),
    ParamMeta("Мёртвое время", "мс ×100", "Например 90 = 0.90 мс"),
    ParamMeta("Целевой AFR", "×10", "147 = 14.7"),
    ParamMeta("Пусковое обогащение", "% ×100", "180 = ×1.80"),
    ParamMeta("Обогащение прогрева", "% ×100", "140 = ×1.40"),
    ParamMeta("Температура прогрева", "°C", "Выше — обогащение выключается"),
    ParamMeta("Обогащение разгона", "% ×100", "130 = ×1.30"),
    ParamMeta("Отсечка на выбеге", "об/мин", "Закрытый дроссель выше оборотов"),
    ParamMeta("MAP минимум", "кПа", "Напряжение 0.2 В"),
    ParamMeta("MAP максимум", "кПа", "Напряжение 4.9 В"),
    ParamMeta("TPS минимум", "ADC", "Закрытая заслонка"),
    ParamMeta("TPS максимум", "ADC", "Открытая заслонка"),
    ParamMeta("Вентилятор вкл.", "°C", "Порог включения"),
    ParamMeta("Вентилятор выкл.", "°C", "Порог выключения (гистерезис)"),
    ParamMeta("Импульсов Холла", "шт/об", "2-цил. трамблёр ВАЗ 1111 = 1"),
)

/** Узлы осей оборотов и MAP (по 8). */
val RPM_BINS = intArrayOf(0, 800, 1200, 1600, 2200, 3000, 4000, 5500)
/**
 * Both axes rise strictly with eight points each, so pairing them gives 64 cells; MAP spans 20 to
 * 220 kPa.
 */
val MAP_BINS = intArrayOf(20, 40, 60, 80, 100, 130, 170, 220)
