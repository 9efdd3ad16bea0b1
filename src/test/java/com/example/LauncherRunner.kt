/*
 * Runs the app under Robolectric from a script of commands: run splits the app.script property on
 * semicolons, hands each verb and argument to perform, and lets phone time pass with settle after
 * each one. perform acts as the user (clicks, typing, back), as the system (permission answers,
 * file picks, network changes) and as the WebView (page events, JS dialogs, bridge calls), and
 * reaches Compose nodes through node, seek and page, which scroll a node into view first. Fields
 * shared across commands remember which callback, permission prompt, notification, toast and
 * clipboard text were already handled, so each is answered or printed once. main runs the class
 * through JUnitCore and turns the result into the exit code.
 */
package com.example

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches MainActivity under Robolectric with the stand-ins running, then carries out
 * the `;`-separated commands of -Dapp.script (see README). Not a test: surefire skips it by name.
 * It plays the phone (a phone-tall screen), its user and the system around the app.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
// The storage stand-in speaks TLS through the JDK's provider, which Robolectric's Conscrypt upsets.
@ConscryptMode(ConscryptMode.Mode.OFF)
class LauncherRunner {
    private val host = AppTestHost()
    // The composition's coroutines (effects, button handlers) are queued here and run on the main
    // thread, as on a phone; the default test dispatcher resumes them on whatever thread they
    // left off (an I/O thread after a network call).
    private val mainDispatcher = StandardTestDispatcher()
    private val compose = createAndroidComposeRule(MainActivity::class.java, mainDispatcher)

    /**
     * host is the outer rule, so its before sets the server URLs and network ahead of the activity
     * launch, and its after runs only once the activity rule is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val activity get() = compose.activity
    /**
     * Looked up in the decor view on every access, so after a renderer crash replaces the WebView
     * this returns the new one; the !! throws if the tree has no WebView.
     */
    private val webView: WebView get() = findWebView(activity.window.decorView)!!
    /**
     * The evaluateJavascript callback settle last answered, compared by identity, because the
     * shadow keeps returning the same last callback until a new script runs.
     */
    private var answeredCallback: Any? = null
    /**
     * The permission request allow last answered; the shadow keeps reporting it afterwards, so a
     * second allow with no new request prints that none is pending.
     */
    private var answeredPrompt: Any? = null
    /**
     * Notifications and toasts already printed; add returns false for one already in the set, so
     * each print shows only new ones.
     */
    private val printed = mutableSetOf<Any>()
    /**
     * The clipboard text last printed, so the same clip is not printed again.
     */
    private var clipboard: CharSequence? = null

    @Test
    fun run() {
        // Registers PickedFiles under the authority that pick builds its content URIs with, so the
        // app's name and size queries on a picked file reach it.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // Lets the activity's first composition and startup work run before the first command.
        settle(200)
        // With no script the run just prints; blank entries are dropped, so "click:Play;
        // ;wait:500" yields the two commands "click:Play" and "wait:500".
        System.getProperty("app.script", "print").split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { command ->
            println("> $command")
            val (verb, arg) = command.substringBefore(':') to command.substringAfter(':', "")
            // Only AssertionError is caught, as the compose test API throws when no node matches;
            // the first three lines of its message are printed and the script goes on, while any
            // other exception ends the run.
            try {
                perform(verb, arg)
            } catch (e: AssertionError) {
                println("  failed: ${e.message?.lineSequence()?.take(3)?.joinToString(" ")}")
            }
            // Lets each command's effects settle before the next command or the page report reads
            // them.
            settle(200)
            // After a simulated page event, shows how the app reacted: the URL it loaded (or the
            // base URL of data it loaded) and the script it last evaluated.
            if (verb == "page") {
                println("  loaded: ${shadowOf(webView).lastLoadedUrl ?: shadowOf(webView).lastLoadDataWithBaseURL?.baseUrl}")
                println("  evaluated: ${shadowOf(webView).lastEvaluatedJavascript}")
            }
        }
        // Runs the UI tasks still queued, delayed ones included, before the test ends.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
    }

    private fun perform(verb: String, arg: String) {
        when (verb) {
            "print" -> {
                // Each window (the activity, a dialog, a popup) has its own semantics root; the
                // count is fetched once and each root is then printed by index.
                compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach {
                    println(compose.onAllNodes(isRoot())[it].printToString())
                }
                printHandedToSystem()
            }
            "click" -> node(hasText(arg) or hasContentDescription(arg)).performClick()
            "tag" -> node(hasTestTag(arg)).performClick()
            "type" -> {
                // The value is everything after the first '=', so it may hold '=' itself; with no
                // '=' both target and value are the whole arg.
                val (target, value) = arg.substringBefore('=') to arg.substringAfter('=')
                // The field is matched by test tag or by visible text, and its whole content is
                // replaced.
                node(hasTestTag(target) or hasText(target)).performTextReplacement(value)
            }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "wait" -> settle(arg.toLong())
            "account" -> if (arg.isBlank()) System.clearProperty("z4k.google.email") else System.setProperty("z4k.google.email", arg.trim())
            "allow" -> {
                // The last permission request the activity made, or null when it has made none.
                val prompt = shadowOf(activity).lastRequestedPermission
                if (prompt == null || prompt === answeredPrompt) {
                    println("  no permission prompt pending")
                } else {
                    answeredPrompt = prompt
                    // Grants in the shadow application before delivering the result, so permission
                    // checks made by the result handler already see the grant.
                    shadowOf(activity.application).grantPermissions(*prompt.requestedPermissions)
                    // Every requested permission is answered as granted, one result per
                    // permission.
                    val granted = IntArray(prompt.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                    activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, granted)
                }
            }
            "pick" -> {
                // Takes started-for-result intents off the queue until the first
                // ACTION_GET_CONTENT one; the intents ahead of it are taken off as well.
                val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_GET_CONTENT }
                if (picker == null) {
                    println("  no file picker open")
                } else {
                    val file = File(arg).absoluteFile
                    // The file's absolute path becomes the content URI's path, which is how
                    // PickedFiles finds the same file for its name and size.
                    val picked = Uri.Builder().scheme("content").authority(PickedFiles.AUTHORITY).path(file.path).build()
                    // Reads of the URI through the content resolver return the file's bytes.
                    shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { file.inputStream() }
                    // Delivers the pick as the picker would: RESULT_OK with the content URI as the
                    // result's data.
                    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
                }
            }
            "network" -> network(arg == "on")
            "page" -> {
                // The client the app set on the WebView; the events below are called on it
                // directly, as a WebView would call them.
                val client = shadowOf(webView).webViewClient
                val (event, url) = arg.substringBefore(':') to arg.substringAfter(':')
                when (event) {
                    "started" -> client.onPageStarted(webView, url, null)
                    "finished" -> client.onPageFinished(webView, url)
                    "error" -> client.onReceivedError(webView, mainFrame(url), object : WebResourceError() {
                        // The load fails as a host lookup failure.
                        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
                    })
                    "crash" -> client.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
                        // Reported as a crash of the renderer (didCrash true) rather than the
                        // system ending it.
                        override fun didCrash() = true
                        override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
                    })
                    else -> println("  unknown page event")
                }
            }
            "js" -> {
                // For "js:confirm:Sure?" kind is "confirm" and text is "Sure?"; any other kind is
                // shown as an alert.
                val (kind, text) = arg.substringBefore(':') to arg.substringAfter(':')
                // The receiver prints what the app answered, so the script shows whether the
                // dialog was accepted.
                val result = object : JsResult(JsResult.ResultReceiver { println("  the page's $kind got: ${it.result}") }) {}
                val chrome = shadowOf(webView).webChromeClient
                if (kind == "confirm") chrome.onJsConfirm(webView, webView.url, text, result) else chrome.onJsAlert(webView, webView.url, text, result)
            }
            "bridge" -> {
                // The object the app registered under the name Z4KBridge; its method is found by
                // reflection by name, the first one with that name.
                val bridge = shadowOf(webView).getJavascriptInterface("Z4KBridge")
                val name = arg.substringBefore(':')
                val method = bridge.javaClass.methods.first { it.name == name }
                // A method with parameters gets the text after the second colon, or an empty
                // string, so "bridge:playOffline:Zed" passes "Zed".
                if (method.parameterCount == 0) method.invoke(bridge) else method.invoke(bridge, arg.substringAfter(':', ""))
            }
            "intent" -> activity.handleLaunchIntent(Intent().putExtra(arg.substringBefore('='), arg.substringAfter('=')))
            "shot" -> shot(File(arg))
            else -> println("  unknown command")
        }
    }

    /**
     * Lets [ms] of the phone's time pass: the main thread runs what is due (queued coroutines,
     * posted tasks, frames) while the I/O threads work, and each new evaluateJavascript callback
     * is answered once, with null, as a WebView does when the script has run.
     */
    private fun settle(ms: Long) {
        // The loop is bounded by wall time: each round moves the compose clock and the main looper
        // 20 ms, so the phone time that passes depends on how many rounds fit in ms.
        val end = System.currentTimeMillis() + ms
        // do-while makes settle run at least one round, even for zero.
        do {
            compose.mainClock.advanceTimeBy(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            // Waits until the composition has no pending work before checking for a new script
            // callback.
            compose.waitForIdle()
            val callback = shadowOf(webView).lastEvaluatedJavascriptCallback
            // A callback is answered only once, by identity, however many rounds see it.
            if (callback != null && callback !== answeredCallback) {
                answeredCallback = callback
                callback.onReceiveValue(null)
            }
            // Gives the I/O threads wall time to finish network calls whose results the next round
            // delivers.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** The first node [matcher] finds, scrolled into view. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolls first, since a lazy list builds no node for an item off screen.
        seek(matcher)
        // onFirst throws AssertionError when nothing matches, which run reports as a failed
        // command.
        return compose.onAllNodes(matcher).onFirst()
    }

    /**
     * Scrolls until the first node [matcher] finds is in view, as a user's swipes would (the
     * compose test's own scroll actions wait for scrolls that run only when the main thread is
     * free): a lazy list that has not built the node yet is paged through first, then each
     * scrolling ancestor, outermost first, that does not show it.
     */
    private fun seek(matcher: SemanticsMatcher) {
        // Fetched again on every call, because each scroll changes the tree and the node's bounds.
        fun first() = compose.onAllNodes(matcher).fetchSemanticsNodes().firstOrNull()
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Each lazy list is paged only while the node is still missing, and paging stops as soon
        // as it appears.
        for (i in lists.fetchSemanticsNodes().indices) if (first() == null) page(lists[i]) { first() != null }
        // Not found in any list: the caller's onFirst then reports the failure.
        val target = first() ?: return
        // Ancestors that can scroll, reversed to outermost first, so an inner scroller is brought
        // into view before it is scrolled itself.
        generateSequence(target.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.toList().asReversed().forEach { scroller ->
            val shows = { first()?.let { scroller.boundsInRoot.contains(it.boundsInRoot.center) } == true }
            // The scroller is matched by its semantics id, as it may have no tag or text.
            if (!shows()) page(compose.onNode(SemanticsMatcher("id ${scroller.id}") { it.id == scroller.id }), shows)
        }
    }

    /**
     * Scrolls [scroller] to its start, then a screen at a time towards its end until [done], each
     * scroll run to its end (a tap on a list that still scrolls only stops it).
     */
    private fun page(scroller: SemanticsNodeInteraction, done: () -> Boolean) {
        // The vertical axis range if the node has one, else the horizontal one; null for a node
        // that does not scroll.
        fun range() = scroller.fetchSemanticsNode().config.let {
            it.getOrNull(SemanticsProperties.VerticalScrollAxisRange) ?: it.getOrNull(SemanticsProperties.HorizontalScrollAxisRange)
        }
        var toStart = true
        // At most 60 rounds, so a list whose end is never reported still ends the search.
        repeat(60) {
            // done is not checked on the first round, which always scrolls back to the start
            // first.
            if (!toStart && done()) return
            val node = scroller.fetchSemanticsNode()
            val vertical = node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
            val range = range() ?: return
            val lazy = SemanticsActions.ScrollToIndex in node.config
            when {
                // A lazy list jumps to index 0; any other scroller scrolls back by its current
                // offset.
                toStart && lazy -> scroller.performSemanticsAction(SemanticsActions.ScrollToIndex) { it(0) }
                toStart -> scroller.performSemanticsAction(SemanticsActions.ScrollBy) { if (vertical != null) it(0f, -range.value()) else it(-range.value(), 0f) }
                // Already at the end of the range: nothing more to page through.
                range.value() >= range.maxValue() -> return
                else -> scroller.performSemanticsAction(SemanticsActions.ScrollBy) {
                    // Pages by 80% of the viewport, so 1000 px of height scrolls 800 px and each
                    // page overlaps the last by a fifth.
                    if (vertical != null) it(0f, node.size.height * 0.8f) else it(node.size.width * 0.8f, 0f)
                }
            }
            toStart = false
            settle(50)
            // Waits until the scroll position stops changing between two 50 ms settles, so a
            // running scroll has ended before done is checked again.
            do {
                val before = range()?.value?.invoke()
                settle(50)
            } while (range()?.value?.invoke() != before)
        }
    }

    /** Takes the device's network away (the app's callbacks hear it is lost) or gives it back. */
    private fun network(on: Boolean) {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // Capabilities with internet access, the same as AppTestHost gives the network at start.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(network, if (on) internet else null)
        // Each registered callback hears the change: onAvailable then onCapabilitiesChanged when
        // the network returns, onLost when it goes.
        shadowOf(connectivity).networkCallbacks.forEach {
            if (on) {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, internet)
            } else {
                it.onLost(network)
            }
        }
    }

    /** What the app handed to the system since the last print: activities, notifications, toast, clipboard. */
    private fun printHandedToSystem() {
        // Drains every started activity, reversed from the order the shadow hands them out, so
        // each start is printed once.
        generateSequence { shadowOf(activity.application).nextStartedActivity }.toList().asReversed().forEach { intent ->
            val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            println("  started: ${describe(intent)}" + (inner?.let { " -> ${describe(it)}" } ?: ""))
        }
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        // Only notifications not printed before pass the filter.
        notifications.filter { printed.add(it) }.forEach {
            println("  notification [${it.channelId}]: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        // Only the latest toast is checked, so of several toasts shown between two prints only the
        // last is printed.
        ShadowToast.getLatestToast()?.takeIf { printed.add(it) }?.let { println("  toast: ${ShadowToast.getTextOfLatestToast()}") }
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text
        // Printed only when the clip's text differs from the one printed last.
        clip?.takeIf { it != clipboard }?.let { clipboard = it; println("  clipboard: $it") }
    }

    private fun describe(intent: Intent) = listOfNotNull(
        intent.action,
        intent.dataString,
        intent.type,
        intent.getCharSequenceExtra(Intent.EXTRA_TITLE)?.let { "title=$it" },
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { "text=$it" },
    ).joinToString(" ").replace("\n", "\\n")

    /** Draws every window (the activity, dialogs) into one PNG; needs -Drobolectric.graphicsMode=NATIVE. */
    private fun shot(file: File) {
        // WindowManagerGlobal is reached by reflection because it is not public API; it holds the
        // root view of every window, dialogs included.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val names = global.javaClass.getMethod("getViewRootNames").invoke(global) as Array<*>
        val root = activity.window.decorView
        // The image is the activity window's size; a window reaching past it is cropped.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        names.forEach { name ->
            val view = global.javaClass.getMethod("getRootView", String::class.java).invoke(global, name) as View
            // Each window is drawn at its own position on screen, so a dialog lands over the
            // activity where it shows.
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  wrote $file")
    }

    /** The system file picker's side: a picked file's name and size, as a document's (its bytes: see pick). */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * One row with the name and length of the file at the URI's path; the projection,
         * selection and sort are not used, and a missing file reports length 0.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { File(uri.path!!).let { addRow(arrayOf<Any?>(it.name, it.length())) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Must match the authority setupContentProvider registers and pick builds its URIs
             * with.
             */
            const val AUTHORITY = "com.example.runner.files"
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the class directly through JUnitCore, printing each failure's trace and exiting
            // 0 only if the run passed.
            val result = JUnitCore.runClasses(LauncherRunner::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
