package ru.garnono.ecu.data

/**
 * Конфигурация ЭБУ: блок параметров, VE-карта и версия.
 */
data class EcuConfig(
    val params: IntArray,
    val ve: IntArray,
    val version: Int = 0
) {
    /**
     * Copies both arrays, since data-class copy() would share them with the original.
     */
    fun deepCopy() = EcuConfig(params.copyOf(), ve.copyOf(), version)
}
