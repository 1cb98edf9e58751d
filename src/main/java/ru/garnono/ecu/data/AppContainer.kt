/*
 * Holds process-wide singletons and StateFlow values that the activity and UI share. The
 * repositories are injected by the activity, while the flows start with fixed defaults.
 */
package ru.garnono.ecu.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Простой контейнер состояния на время жизни процесса через StateFlow.
 */
object AppContainer {
    /**
     * This lateinit field and the two below it, plus elm, are assigned in MainActivity.onCreate.
     * Any read before that throws UninitializedPropertyAccessException.
     */
    lateinit var bluetooth: BluetoothRepository
    lateinit var speed: SpeedRepository
    lateinit var csv: CsvLogger

    val source = MutableStateFlow(DataSource.OKA_ECU)

    val demo = DemoSource()
    val demoMode = MutableStateFlow(false)
    val logging = MutableStateFlow(false)
    val config: MutableStateFlow<EcuConfig?> = MutableStateFlow(null)
    val toast = MutableStateFlow<String?>(null)

    /** Увеличивается после ответа на запрос прав. */
    val permissionRevision = MutableStateFlow(0)

    lateinit var elm: Elm327Repository

    fun notify(message: String) {
        toast.value = message
    }
}
