package ru.garnono.ecu

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import ru.garnono.ecu.data.AppContainer
import ru.garnono.ecu.data.AppLogger
import ru.garnono.ecu.data.DataSource
import ru.garnono.ecu.stubs.EcuBoard
import ru.garnono.ecu.stubs.Elm327Adapter
import ru.garnono.ecu.stubs.StandIns

/**
 * MainActivity под Robolectric с заглушками «HC-05» (EcuBoard) и «OBDII» (Elm327Adapter), как
 * его запускает пользователь; grant — выданы ли разрешения до старта.
 */
class AppRule(private val grant: Boolean = true) : TestRule {
    val ecu = EcuBoard()
    val elm = Elm327Adapter()
    /**
     * Assigned in before, so it is usable only inside a test; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var server: ServerSocket
    val compose = createAndroidComposeRule<MainActivity>()

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(object : ExternalResource() {
            override fun before() {
                // AppContainer и AppLogger живут весь процесс: каждый запуск начинается с чистого.
                AppContainer.source.value = DataSource.OKA_ECU
                AppContainer.demoMode.value = false
                AppContainer.logging.value = false
                AppContainer.config.value = null
                AppContainer.toast.value = null
                AppLogger.clear()
                StandIns.bond(ecu, elm)
                if (grant) StandIns.grantPermissions()
                server = elm.listen()
            }

            override fun after() = server.close()
        }).around(compose).apply(base, description)

    val activity: Activity get() = compose.activity

    fun node(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasClickAction())

    /** Нажатие по тексту; вкладку нижней панели нажимает после того, как скроется уведомление. */
    fun click(text: String) {
        if (text in TABS) compose.waitUntil(10_000) { AppContainer.toast.value == null }
        // Внешний прокручиваемый контейнер (экран) прокручивается до кнопки.
        val matcher = hasText(text) and hasClickAction()
        // Looks for scrollable containers holding the target; if there are any, the first is
        // scrolled until the target is in view, otherwise the click goes straight to the node.
        // Either way the node must match exactly one element, or performClick fails.
        val scrolls = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(matcher))
        if (scrolls.fetchSemanticsNodes().isNotEmpty()) scrolls[0].performScrollToNode(matcher)
        node(text).performClick()
        // Waiting for idle lets the click's recomposition and state changes settle before the next
        // helper reads the tree.
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        // Finds the field by its label and replaces the whole content, so a value typed earlier,
        // such as a previous port, is overwritten rather than appended to.
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    }

    /**
     * Returns true when at least one node matches and asserts nothing, so tests use it both in
     * assertions and in polling loops.
     */
    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { shows(text, substring) }

    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(15_000, condition)

    fun connectEcu(device: String = "HC-05") {
        click("Настройки")
        click(device)
        click("Подключиться")
        waitFor("Подключено к ECU")
    }

    fun selectElmSource() {
        click("Настройки")
        click("ELM327 · OBD-II")
    }

    fun connectElmWifi(port: Int = server.localPort) {
        selectElmSource()
        type("WiFi: адрес адаптера", "127.0.0.1")
        type("WiFi: порт", port.toString())
        click("Подключить по WiFi")
    }

    /** Отвечает на системный диалог «создать документ» файлом и возвращает этот файл. */
    fun answerPicker(name: String): File {
        val file = File.createTempFile("oka", name)
        val shadow = shadowOf(activity)
        // The activity must already have started the picker; check fails the test unless that
        // request is ACTION_CREATE_DOCUMENT, and the result hands back a file URI for the temp
        // file.
        val request = shadow.nextStartedActivityForResult
        check(request.intent.action == Intent.ACTION_CREATE_DOCUMENT)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
        return file
    }

    fun clipboard(): String =
        activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private companion object {
        val TABS = setOf("Приборы", "Тюнинг", "Настройки", "Разработчик", "Лог", "OBD")
    }
}
