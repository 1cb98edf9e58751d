package ru.garnono.ecu.data

/**
 * Весь OBD2-блок телеметрии одним снимком.
 */
data class ObdSnapshot(
    val live: List<ObdLiveValue> = emptyList(),
    val dtcs: List<ObdDtc> = emptyList(),
    val freeze: List<ObdLiveValue> = emptyList(),
    val milOn: Boolean = false,
    val dtcCount: Int = 0,
    /** Идёт ли сейчас опрос. */
    val updating: Boolean = false,
    /** Момент последнего обновления. */
    val lastUpdateMs: Long = 0,
)
