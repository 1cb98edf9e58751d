package ru.garnono.ecu.data

/** Источник данных приборки. */
enum class DataSource {
    OKA_ECU,
    ELM327,
}
