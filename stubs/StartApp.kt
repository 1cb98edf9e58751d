/*
 * Запуск приложения под Robolectric с устройствами-заглушками (не тест: surefire его не
 * подхватывает, запускается по имени, см. README). MainActivity стартует с сопряжёнными
 * «HC-05» (EcuBoard) и «OBDII» (Elm327Adapter), адаптер ELM327 слушает TCP на напечатанном
 * петлевом порту. Журнал приложения (AppLogger) печатается по ходу; экран сохраняется в
 * target/oka-ecu-*.png: при старте, после подключения к HC-05 и после подключения к ELM327 по WiFi.
 * -Dstart.seconds=N держит приложение запущенным ещё N секунд.
 */
package ru.garnono.ecu.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.garnono.ecu.MainActivity
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.AppLogger

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val ecu = EcuBoard()
    private val elm = Elm327Adapter()
    private lateinit var server: ServerSocket

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StandIns.bond(ecu, elm)
            StandIns.grantPermissions()
            server = elm.listen()
            println("ELM327 (заглушка) слушает 127.0.0.1:${server.localPort}")
            thread(isDaemon = true) {
                var printed = 0
                while (true) {
                    val all = AppLogger.entries.value
                    if (all.size < printed) printed = 0
                    all.drop(printed).forEach { println(it.line) }
                    printed = all.size
                    Thread.sleep(200)
                }
            }
        }

        override fun after() = server.close()
    }).around(compose)

    @Test
    fun run() {
        shot("start")

        click("Настройки")
        click("HC-05")
        click("Подключиться")
        click("Приборы")
        waitFor("ПОДКЛЮЧЕНО")
        shot("dashboard")

        click("Настройки")
        click("ELM327 · OBD-II")
        compose.onNodeWithText("WiFi: адрес адаптера").performScrollTo().performTextInput("127.0.0.1")
        compose.onNodeWithText("WiFi: порт").performScrollTo().performTextInput(server.localPort.toString())
        click("Подключить по WiFi")
        click("OBD")
        waitFor("CHECK ENGINE")
        shot("obd")

        Thread.sleep(1000L * (System.getProperty("start.seconds")?.toLongOrNull() ?: 0))
    }

    private fun click(text: String) {
        val node = compose.onNode(hasText(text) and hasClickAction())
        // Уведомление перекрывает нижнюю панель, пока не скроется.
        if (text in listOf("Приборы", "Настройки", "OBD")) compose.waitUntil(10_000) { AppContainer.toast.value == null }
        else node.performScrollTo()
        node.performClick()
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shot(name: String) {
        compose.waitForIdle()
        val file = File("target/oka-ecu-$name.png")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Снимок экрана: ${file.absolutePath}")
    }
}
