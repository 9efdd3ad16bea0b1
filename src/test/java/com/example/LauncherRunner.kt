package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start: launches MainActivity under Robolectric with the stand-ins running, then carries out
 * the `;`-separated commands of -Dapp.script (see README). Not a test: surefire skips it by name.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherRunner {
    private val host = AppTestHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val webView: WebView by lazy { findWebView(compose.activity.window.decorView)!! }

    @Test
    fun run() {
        System.getProperty("app.script", "print").split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { command ->
            println("> $command")
            val (verb, arg) = command.substringBefore(':') to command.substringAfter(':', "")
            when (verb) {
                "print" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
                    println(compose.onAllNodes(isRoot())[it].printToString())
                }
                "click" -> compose.onAllNodesWithText(arg).onFirst().performClick()
                "tag" -> compose.onAllNodesWithTag(arg).onFirst().performClick()
                "type" -> {
                    val (target, value) = arg.substringBefore('=') to arg.substringAfter('=')
                    val byTag = compose.onAllNodesWithTag(target).fetchSemanticsNodes().isNotEmpty()
                    (if (byTag) compose.onAllNodesWithTag(target) else compose.onAllNodesWithText(target)).onFirst().performTextReplacement(value)
                }
                "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                "wait" -> ShadowLooper.idleMainLooper(arg.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
                "page" -> compose.runOnUiThread {
                    val client = shadowOf(webView).webViewClient
                    val (event, url) = arg.substringBefore(':') to arg.substringAfter(':')
                    when (event) {
                        "started" -> client.onPageStarted(webView, url, null)
                        "finished" -> client.onPageFinished(webView, url)
                        else -> compose.activity.viewModel.onPageError(url)
                    }
                    println("  loaded: ${shadowOf(webView).lastLoadedUrl ?: shadowOf(webView).lastLoadDataWithBaseURL?.baseUrl}")
                    println("  evaluated: ${shadowOf(webView).lastEvaluatedJavascript}")
                }
                "bridge" -> {
                    val bridge = shadowOf(webView).getJavascriptInterface("Z4KBridge")
                    val name = arg.substringBefore(':')
                    val method = bridge.javaClass.methods.first { it.name == name }
                    if (method.parameterCount == 0) method.invoke(bridge) else method.invoke(bridge, arg.substringAfter(':', ""))
                }
                "intent" -> compose.runOnUiThread {
                    compose.activity.handleLaunchIntent(Intent().putExtra(arg.substringBefore('='), arg.substringAfter('=')))
                }
                "shot" -> compose.runOnUiThread { shot(File(arg)) }
                else -> println("  unknown command")
            }
            compose.waitForIdle()
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    }

    /** Draws every window (the activity, dialogs) into one PNG; needs -Drobolectric.graphicsMode=NATIVE. */
    private fun shot(file: File) {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val names = global.javaClass.getMethod("getViewRootNames").invoke(global) as Array<*>
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        names.forEach { name ->
            val view = global.javaClass.getMethod("getRootView", String::class.java).invoke(global, name) as View
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  wrote $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LauncherRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
