package com.example.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.example.R
import com.example.model.LaunchPayload
import com.example.security.FirewallAction
import com.example.security.FirewallManager
import com.example.ui.WebCommand

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GameWebView(
    modifier: Modifier = Modifier,
    keepScreenOn: Boolean,
    isAdmin: Boolean,
    launcherStateJson: String,
    firewallManager: FirewallManager,
    webCommands: kotlinx.coroutines.flow.SharedFlow<WebCommand>,
    onPageStarted: (String) -> Unit,
    onProgressChanged: (Int) -> Unit,
    onPageFinished: (String) -> Unit,
    onPageError: (String) -> Unit,
    onPayloadSaved: (LaunchPayload) -> Unit,
    onPlayOnlineRequested: () -> Unit,
    onPlayOfflineRequested: (String) -> Unit,
    onReturnToLauncherRequested: () -> Unit,
    onOpenHubRequested: (String) -> Unit,
    onOpenFirewallRequested: () -> Unit,
    onOpenControlsRequested: () -> Unit,
    onOpenUpdateDialogRequested: () -> Unit,
    onToggleNotificationsRequested: () -> Unit,
    onRefreshStatusRequested: () -> Unit,
    onClearCacheRequested: () -> Unit,
    onOpenAccountSignInRequested: () -> Unit,
    onOpenAdminKeygenRequested: () -> Unit,
    onJsDialog: (String, Boolean, JsResult) -> Unit,
    onWebViewReady: (WebView) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // This scope is tied to the composition, so coroutines that loadAdminKeygenPage launches
    // through it are cancelled when GameWebView leaves the composition.
    val scope = rememberCoroutineScope()
    // onPageFinished reads this flag to call clearHistory once after the launcher or offline page
    // finishes. It is set true before loads that should start a fresh history and false for the
    // online game and admin loads. It is a plain local captured by the lambdas below, not Compose
    // state, so changing it never triggers recomposition.
    var clearHistoryOnPageFinish = remember { true }
    // Set by RETURN_TO_LOGIN and KICK_TO_LOGIN; the next launcher finish calls
    // window.z4kResetToAuthStep once and clears the flag.
    var resetAuthStepOnLauncherFinish = remember { false }
    // The one-element array gives the long-lived clients a box whose content is refreshed on every
    // recomposition, so onPageFinished pushes the newest state JSON rather than the value captured
    // when the WebView was built.
    val latestStateJsonRef = remember { arrayOf(launcherStateJson) }
    latestStateJsonRef[0] = launcherStateJson
    // Same box pattern for isAdmin, which interception, the error handler, the crash handler and
    // the command handler each read at the moment they run.
    val latestIsAdminRef = remember { booleanArrayOf(isAdmin) }
    latestIsAdminRef[0] = isAdmin
    // True from PLAY_OFFLINE until a command clears it. While it is true,
    // interceptLocalAssetRequest answers app.example paths containing "api" with a canned JSON and
    // gives other hosts empty bodies.
    val isOfflineSessionRef = remember { booleanArrayOf(false) }

    // Service worker requests bypass the WebViewClient, so local assets are served here too.
    remember(context) {
        // Registration is keyed on context, so it runs once per context. Any throw is swallowed,
        // which leaves service worker requests uninterceptd.
        runCatching {
            ServiceWorkerController.getInstance().setServiceWorkerClient(object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? {
                    // A null request or URL returns null, and the worker's request then goes out
                    // as normal.
                    val uri = request?.url ?: return null
                    // The controller is a process-wide singleton that outlives this composition,
                    // hence the application context.
                    return interceptLocalAssetRequest(
                        context = context.applicationContext,
                        uri = uri,
                        isAdmin = latestIsAdminRef[0],
                        isOfflineSession = isOfflineSessionRef[0]
                    )
                }
            })
        }
        // The remembered value is only a marker; the block exists for its side effect.
        true
    }

    // The container lives as long as the composable while WebViews come and go inside it. It is
    // the view AndroidView shows, and it also hosts fullscreen custom views.
    val container = remember {
        FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#050000"))
        }
    }

    // A WebView whose renderer is gone can't be used again: the crash handler counts this up to
    // have a new one built in its place, and hands it the page to load first.
    var webViewGeneration by remember { mutableIntStateOf(0) }
    // This single slot is filled by the crash handler with a loader for the page that was open.
    // The builder of the next WebView reads and empties it.
    val firstPageLoaderRef = remember { arrayOfNulls<(WebView) -> Unit>(1) }
    // Keyed on the generation, so incrementing it builds a fresh WebView. The DisposableEffect
    // keyed on webView destroys the previous one.
    val webView = remember(webViewGeneration) {
        WebView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#050000"))
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                // With file and content access off, the bundled pages arrive through interception
                // or loadDataWithBaseURL rather than file URLs.
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                saveFormData = false
                // The safeBrowsingEnabled setting exists only from API 26, hence the guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = true
                }
                // https pages loaded here never fetch plain-http subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
            }

            // CookieManager is process-wide, so these settings, and the removal done by
            // KICK_TO_LOGIN, apply to every WebView in the app.
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)

            // Exposes the bridge to page scripts as window.Z4KBridge. The callbacks are captured
            // when this generation is built, so new lambdas passed on later recompositions reach
            // only a WebView built afterwards.
            addJavascriptInterface(
                Z4KBridge(
                    onPayloadSaved = onPayloadSaved,
                    onPlayOnline = onPlayOnlineRequested,
                    onPlayOffline = onPlayOfflineRequested,
                    onReturnToLauncher = onReturnToLauncherRequested,
                    onOpenHub = onOpenHubRequested,
                    onOpenFirewall = onOpenFirewallRequested,
                    onOpenControls = onOpenControlsRequested,
                    onOpenUpdateDialog = onOpenUpdateDialogRequested,
                    onToggleNotifications = onToggleNotificationsRequested,
                    onRefreshStatus = onRefreshStatusRequested,
                    onClearCache = onClearCacheRequested,
                    onOpenAccountSignIn = onOpenAccountSignInRequested,
                    onOpenAdminKeygen = onOpenAdminKeygenRequested
                ),
                "Z4KBridge"
            )

            webChromeClient = object : WebChromeClient() {
                // Fullscreen state is kept per chrome client, so each generation starts with no
                // custom view shown.
                private var customView: View? = null
                private var customViewCallback: CustomViewCallback? = null

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    onProgressChanged.invoke(newProgress)
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    if (consoleMessage != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        Log.w("Z4KWebView", "JS error at line ${consoleMessage.lineNumber()}: ${consoleMessage.message()}")
                    }
                    return super.onConsoleMessage(consoleMessage)
                }

                // A null view, or a second request while one is already shown, is answered by
                // telling the callback it was hidden at once, so the page leaves fullscreen mode.
                override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                    if (view == null) {
                        callback?.onCustomViewHidden()
                        return
                    }
                    if (customView != null) {
                        callback?.onCustomViewHidden()
                        return
                    }
                    // The view is added after the WebView, so it draws on top, and the WebView is
                    // hidden beneath it.
                    customView = view
                    customViewCallback = callback
                    container.addView(view, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                    this@apply.visibility = View.GONE
                }

                // Undoes the steps of onShowCustomView: it removes the view, shows the WebView
                // again, then notifies the page through the stored callback.
                override fun onHideCustomView() {
                    customView?.let { container.removeView(it) }
                    customView = null
                    this@apply.visibility = View.VISIBLE
                    customViewCallback?.onCustomViewHidden()
                    customViewCallback = null
                }

                // Returning true means the host must later confirm or cancel the result; the
                // page's script stays blocked until it does. The boolean passed is false for
                // alerts and true for confirms.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    if (result == null) return false
                    onJsDialog.invoke(message ?: "", false, result)
                    return true
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    if (result == null) return false
                    onJsDialog.invoke(message ?: "", true, result)
                    return true
                }
            }

            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                    val uri = request?.url ?: return null
                    interceptLocalAssetRequest(
                        context = context,
                        uri = uri,
                        isAdmin = latestIsAdminRef[0],
                        isOfflineSession = isOfflineSessionRef[0]
                    )?.let { return it }

                    // A blocked subresource gets an empty, uncached 403. Every other action falls
                    // through to default loading.
                    return when (firewallManager.evaluateSubresource(uri)) {
                        FirewallAction.BLOCK -> WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            HttpURLConnection.HTTP_FORBIDDEN,
                            "Blocked by Z4K Firewall",
                            mapOf("Cache-Control" to "no-store"),
                            ByteArrayInputStream(ByteArray(0))
                        )
                        else -> super.shouldInterceptRequest(view, request)
                    }
                }

                // Returning true cancels the navigation. For OPEN_EXTERNAL the URI goes to another
                // app through ACTION_VIEW, a failure such as no matching activity is ignored, and
                // the WebView stays on its current page in both cases.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val uri = request?.url ?: return false
                    return when (firewallManager.evaluateNavigation(uri)) {
                        FirewallAction.BLOCK -> true
                        FirewallAction.OPEN_EXTERNAL -> {
                            runCatching {
                                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }
                            true
                        }
                        FirewallAction.ALLOW -> false
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // about:blank is never reported to the host as a started page.
                    url?.takeIf { it != "about:blank" }?.let(onPageStarted)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // A finish on about:blank or with no URL is treated as nothing useful being
                    // loaded, so the launcher is loaded in its place with history cleared.
                    if (view != null && (url == null || url == "about:blank")) {
                        clearHistoryOnPageFinish = true
                        loadLauncherPage(view, context)
                        return
                    }
                    // For the launcher, history is cleared once if requested, then an optional
                    // reset to the auth step runs, then the latest state is pushed. The JSON
                    // string is spliced into the script as is, so it must be a valid JS
                    // expression.
                    if (url == "https://app.example/_z4k_launcher.html") {
                        if (clearHistoryOnPageFinish) {
                            clearHistoryOnPageFinish = false
                            view?.clearHistory()
                        }
                        if (resetAuthStepOnLauncherFinish) {
                            resetAuthStepOnLauncherFinish = false
                            view?.evaluateJavascript("if (window.z4kResetToAuthStep) window.z4kResetToAuthStep();", null)
                        }
                        view?.evaluateJavascript(
                            "if (window.z4kUpdateLauncherState) window.z4kUpdateLauncherState(${latestStateJsonRef[0]});",
                            null
                        )
                    } else if (url == "https://app.example/_z4k_offline.html") {
                        // For the offline page, history is cleared once if requested, then the
                        // page's boot function is called when it is defined.
                        if (clearHistoryOnPageFinish) {
                            clearHistoryOnPageFinish = false
                            view?.clearHistory()
                        }
                        view?.evaluateJavascript(
                            "(function(){if(typeof window.__z4kBootOffline==='function')window.__z4kBootOffline();})()",
                            null
                        )
                    }
                    // Every non-blank finish is reported, including the virtual pages handled
                    // above.
                    url?.let(onPageFinished)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // Subresource failures are ignored; only main-frame loads lead to a reload or
                    // an error report.
                    if (request?.isForMainFrame != true) return
                    val reqUrl = request.url?.toString().orEmpty()
                    when {
                        // A failed launcher is reloaded from its asset. A failed admin page is
                        // retried only while the user is still admin; otherwise it falls to the
                        // else branch and is reported as "Network error" when no description is
                        // given.
                        reqUrl == "https://app.example/_z4k_launcher.html" && view != null -> {
                            clearHistoryOnPageFinish = true
                            loadLauncherPage(view, context)
                        }
                        reqUrl == "https://app.example/_z4k_offline.html" && view != null -> {
                            onPageError(error?.description?.toString() ?: "Offline game load error")
                        }
                        reqUrl == "https://app.example/_z4k_admin_keygen.html" && view != null && latestIsAdminRef[0] -> {
                            loadAdminKeygenPage(view, context, scope)
                        }
                        else -> onPageError(error?.description?.toString() ?: "Network error")
                    }
                }

                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    Log.e("Z4KWebView", "Render process gone: didCrash=${detail?.didCrash()}")
                    if (view != null) {
                        val currentUrl = view.url.orEmpty()
                        firstPageLoaderRef[0] = { newView ->
                            when {
                                currentUrl.startsWith("https://app.example/_z4k_offline.html") -> {
                                    loadOfflineGamePage(newView, context, scope)
                                }
                                currentUrl.startsWith("https://app.example/_z4k_admin_keygen.html") && latestIsAdminRef[0] -> {
                                    loadAdminKeygenPage(newView, context, scope)
                                }
                                else -> loadLauncherPage(newView, context)
                            }
                        }
                        // This view is destroyed as the new one replaces it.
                        webViewGeneration++
                        return true
                    }
                    // Without a view the default handling applies; its false return lets the
                    // system end the app process.
                    return super.onRenderProcessGone(view, detail)
                }
            }

            // The slot is emptied before the loader runs, so a generation built later without a
            // crash starts on the launcher. The first generation finds the slot empty and loads
            // the launcher.
            val crashedPageLoader = firstPageLoaderRef[0]
            firstPageLoaderRef[0] = null
            if (crashedPageLoader != null) {
                crashedPageLoader(this)
            } else {
                loadLauncherPage(this, context)
            }
        }
    }

    LaunchedEffect(webView) {
        // Runs for each generation, so the host also receives the WebView built after a crash.
        onWebViewReady(webView)
    }

    // Keyed on webView too, so a new generation gets the current flag.
    LaunchedEffect(keepScreenOn, webView) {
        webView.keepScreenOn = keepScreenOn
    }

    // Pushes state changes without reloading, but only while the launcher is current. If the
    // launcher is still loading, onPageFinished later pushes the newest value through the ref.
    LaunchedEffect(launcherStateJson) {
        if (webView.url == "https://app.example/_z4k_launcher.html") {
            webView.evaluateJavascript(
                "if (window.z4kUpdateLauncherState) window.z4kUpdateLauncherState($launcherStateJson);",
                null
            )
        }
    }

    // Collection restarts for each new WebView, and commands act on whichever generation is
    // current.
    LaunchedEffect(webCommands, webView) {
        webCommands.collect { command ->
            when (command) {
                // The online game reloads in place. The offline page and the launcher reload
                // through their loaders with history cleared. The admin page reloads only for
                // admins; for example, a non-admin on _z4k_admin_keygen.html is sent to the
                // launcher.
                WebCommand.RELOAD -> {
                    val currentUrl = webView.url.orEmpty()
                    if (currentUrl.startsWith("https://app.example/index.html")) {
                        webView.reload()
                    } else if (currentUrl.startsWith("https://app.example/_z4k_offline.html")) {
                        clearHistoryOnPageFinish = true
                        loadOfflineGamePage(webView, context, scope)
                    } else if (currentUrl.startsWith("https://app.example/_z4k_admin_keygen.html") && latestIsAdminRef[0]) {
                        loadAdminKeygenPage(webView, context, scope)
                    } else {
                        clearHistoryOnPageFinish = true
                        loadLauncherPage(webView, context)
                    }
                }
                WebCommand.PLAY_ONLINE -> {
                    // Clearing the offline flag first stops interception from faking API replies
                    // and emptying other hosts' files. History is kept.
                    isOfflineSessionRef[0] = false
                    clearHistoryOnPageFinish = false
                    webView.stopLoading()
                    webView.loadUrl("https://app.example/index.html")
                }
                WebCommand.PLAY_OFFLINE -> {
                    // The flag is set before loading, so the offline page's own requests already
                    // get offline handling.
                    isOfflineSessionRef[0] = true
                    clearHistoryOnPageFinish = true
                    loadOfflineGamePage(webView, context, scope)
                }
                WebCommand.OPEN_ADMIN_KEYGEN -> {
                    // Non-admins are ignored here; the command does nothing for them.
                    if (latestIsAdminRef[0]) {
                        isOfflineSessionRef[0] = false
                        clearHistoryOnPageFinish = false
                        loadAdminKeygenPage(webView, context, scope)
                    }
                }
                WebCommand.RETURN_TO_LOGIN -> {
                    isOfflineSessionRef[0] = false
                    clearHistoryOnPageFinish = true
                    resetAuthStepOnLauncherFinish = true
                    loadLauncherPage(webView, context)
                }
                // Same as RETURN_TO_LOGIN, except that every cookie is also removed and flushed
                // before the launcher loads, so it starts with no stored cookies.
                WebCommand.KICK_TO_LOGIN -> {
                    isOfflineSessionRef[0] = false
                    clearHistoryOnPageFinish = true
                    resetAuthStepOnLauncherFinish = true
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    loadLauncherPage(webView, context)
                }
                WebCommand.CLEAR_CACHE_AND_RELOAD -> {
                    // Passing true also drops cached files on disk. The page is then routed
                    // exactly as in RELOAD.
                    webView.clearCache(true)
                    val currentUrl = webView.url.orEmpty()
                    if (currentUrl.startsWith("https://app.example/index.html")) {
                        webView.reload()
                    } else if (currentUrl.startsWith("https://app.example/_z4k_offline.html")) {
                        clearHistoryOnPageFinish = true
                        loadOfflineGamePage(webView, context, scope)
                    } else if (currentUrl.startsWith("https://app.example/_z4k_admin_keygen.html") && latestIsAdminRef[0]) {
                        loadAdminKeygenPage(webView, context, scope)
                    } else {
                        clearHistoryOnPageFinish = true
                        loadLauncherPage(webView, context)
                    }
                }
            }
        }
    }

    // Keyed on webView, so a new generation disposes the previous effect first. That removes all
    // container views and destroys the old WebView; this effect then attaches the new one and
    // forwards resume and pause events to it.
    DisposableEffect(lifecycleOwner, webView) {
        // A WebView built after a renderer crash takes the place the old one's disposal cleared.
        if (webView.parent == null) container.addView(webView)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> webView.onResume()
                Lifecycle.Event.ON_PAUSE -> webView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Removing all views also drops any custom view still shown, along with the WebView.
            container.removeAllViews()
            webView.stopLoading()
            webView.destroy()
        }
    }

    // The factory runs once and returns the shared container, which keeps whichever WebView the
    // effects placed in it.
    AndroidView(
        factory = {
            // Move the remembered WebView into the container if it sits under another parent.
            if (webView.parent != container) {
                val existingParent = webView.parent as? ViewGroup
                existingParent?.removeView(webView)
                container.addView(webView)
            }
            container
        },
        modifier = modifier
    )
}

/**
 * Returns a response for requests the app serves itself, or null to let the request load as
 * normal. Only https requests to app.example are served from app files; checks run in this order:
 * fixed files, the admin page, bundled graphics, the offline API stub, then the virtual pages. In
 * offline sessions, other hosts get empty bodies.
 */
fun interceptLocalAssetRequest(
    context: Context,
    uri: Uri,
    isAdmin: Boolean,
    isOfflineSession: Boolean
): WebResourceResponse? {
    val isMainDomain = uri.scheme == "https" && uri.host == "app.example"
    // Builds an uncached 200 UTF-8 body from a string.
    fun textResponse(mime: String, body: String): WebResourceResponse {
        return WebResourceResponse(
            mime,
            "UTF-8",
            HttpURLConnection.HTTP_OK,
            "OK",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(body.toByteArray(Charsets.UTF_8))
        )
    }

    // Streams a raw resource with no charset. Any failure returns null, so the request falls
    // through to the network.
    fun rawResponse(resId: Int, mime: String, cacheControl: String? = null): WebResourceResponse? {
        return runCatching {
            val stream = context.resources.openRawResource(resId)
            WebResourceResponse(
                mime,
                null,
                HttpURLConnection.HTTP_OK,
                "OK",
                cacheControl?.let { mapOf("Cache-Control" to it) },
                stream
            )
        }.getOrNull()
    }

    fun assetResponse(assetPath: String, mime: String, cacheControl: String): WebResourceResponse? {
        return runCatching {
            val stream = context.assets.open(assetPath)
            WebResourceResponse(
                mime,
                "UTF-8",
                HttpURLConnection.HTTP_OK,
                "OK",
                mapOf("Cache-Control" to cacheControl),
                stream
            )
        }.getOrNull()
    }

    if (isMainDomain) {
        val path = uri.path.orEmpty()
        when (path) {
            "/_z4k_logo.png", "/ab997402-0ed7-411e-ba4a-ec9f819760b2_33254b67.png" ->
                return rawResponse(R.drawable.z4k_app_logo, "image/png", "public, max-age=86400")
            "/_z4k_zombie_3d.jpg" ->
                return rawResponse(R.drawable.img_zombie_3d, "image/jpeg", "public, max-age=86400")
            "/_z4k_admin_keygen.html" -> {
                // Non-admins get an empty 403. isAdmin is read per request, so a change applies
                // from the next load on.
                if (!isAdmin) {
                    return WebResourceResponse(
                        "text/plain", "UTF-8", HttpURLConnection.HTTP_FORBIDDEN,
                        "Admin only", mapOf("Cache-Control" to "no-store"),
                        ByteArrayInputStream(ByteArray(0))
                    )
                }
                return runCatching {
                    val stream = context.assets.open("aistudio/admin_keygen.html")
                    WebResourceResponse(
                        "text/html",
                        "UTF-8",
                        HttpURLConnection.HTTP_OK,
                        "OK",
                        mapOf("Cache-Control" to "no-store"),
                        stream
                    )
                }.getOrNull()
            }
        }

        // Maps a request path to a bundled graphics name. For example, /graphics/app.js gives
        // app.js, /sw.js gives sw.js, and /x/y.js gives null. The name is served only if it is in
        // WebConfig.BUNDLED_GRAPHICS_FILES.
        val graphicsName = when {
            path.startsWith("/graphics/") -> path.removePrefix("/graphics/")
            path.startsWith("/") && path.indexOf('/', 1) == -1 -> path.removePrefix("/")
            else -> null
        }
        if (graphicsName != null && WebConfig.BUNDLED_GRAPHICS_FILES.contains(graphicsName)) {
            // The MIME type is chosen by extension; any extension other than .js or .webmanifest
            // is sent as application/octet-stream.
            val mime = when {
                graphicsName.endsWith(".js") -> "application/javascript"
                graphicsName.endsWith(".webmanifest") -> "application/manifest+json"
                else -> "application/octet-stream"
            }
            return assetResponse("aistudio/graphics/$graphicsName", mime, "public, max-age=86400")
        }
        // In an offline session, any app.example path containing "api" anywhere, such as
        // /api/status, gets this fixed JSON instead of going to the network.
        if (isOfflineSession && path.contains("api")) {
            return textResponse(
                "application/json",
                """{"ok":true,"offline":true,"banned":false,"players":[],"events":[],"lastEv":0}"""
            )
        }

        // The virtual pages are served uncached, so every load reads the current asset.
        return when (path) {
            "/_z4k_launcher.html" -> assetResponse("aistudio/login_0269a6db.html", "text/html", "no-store")
            "/_z4k_offline.html" -> assetResponse("aistudio/offline_game.html", "text/html", "no-store")
            else -> null
        }
    }
    // Every request to another host during an offline session gets an empty 200 body, typed as
    // JavaScript for .js paths and as CSS for everything else.
    if (isOfflineSession) {
        val mime = if (uri.path.orEmpty().endsWith(".js")) "application/javascript" else "text/css"
        return WebResourceResponse(
            mime, "UTF-8", HttpURLConnection.HTTP_OK, "OK",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(ByteArray(0))
        )
    }
    // Outside offline sessions, other hosts return null here and are then judged by the firewall
    // in the view client.
    return null
}

/**
 * Reads the launcher asset synchronously on the calling thread.
 */
fun loadLauncherPage(webView: WebView, context: Context) {
    loadAssetHtmlPage(webView, context, "aistudio/login_0269a6db.html", "https://app.example/_z4k_launcher.html")
}

/**
 * Unregisters the current page's service workers, then navigates from the evaluateJavascript
 * callback. The callback fires when the script returns, before the unregister promises settle.
 * loadUrl lets interception serve offline_game.html.
 */
fun loadOfflineGamePage(webView: WebView, context: Context, scope: kotlinx.coroutines.CoroutineScope) {
    webView.evaluateJavascript(
        """(function(){try{if(navigator.serviceWorker&&navigator.serviceWorker.getRegistrations){navigator.serviceWorker.getRegistrations().then(function(rs){rs.forEach(function(r){r.unregister();});});}}catch(_){}})();"""
    ) {
        webView.stopLoading()
        webView.loadUrl("https://app.example/_z4k_offline.html")
    }
}

/**
 * The admin page is read off the main thread through the async loader.
 */
fun loadAdminKeygenPage(webView: WebView, context: Context, scope: kotlinx.coroutines.CoroutineScope) {
    loadAssetHtmlPageAsync(webView, context, scope, "aistudio/admin_keygen.html", "https://app.example/_z4k_admin_keygen.html")
}

fun loadAssetHtmlPageAsync(
    webView: WebView,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    assetPath: String,
    virtualUrl: String
) {
    val appContext = context.applicationContext
    // The current load stops at once, while the new page loads only after the asset read finishes.
    webView.stopLoading()
    scope.launch {
        // A failed read yields null. Null or blank HTML falls back to loadUrl, which interception
        // serves, or answers with 403 for a non-admin.
        val html = withContext(Dispatchers.IO) {
            runCatching {
                appContext.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrNull()
        }
        if (!html.isNullOrBlank()) {
            // Using the virtual URL as both base and history URL places the page on the
            // app.example origin, so relative URLs resolve against it.
            webView.loadDataWithBaseURL(virtualUrl, html, "text/html", "UTF-8", virtualUrl)
        } else {
            webView.loadUrl(virtualUrl)
        }
    }
}

/**
 * Synchronous twin of loadAssetHtmlPageAsync: it stops loading, reads the asset on the calling
 * thread, and falls back to loadUrl on a failed or blank read.
 */
fun loadAssetHtmlPage(webView: WebView, context: Context, assetPath: String, virtualUrl: String) {
    webView.stopLoading()
    val html = runCatching {
        context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()
    if (!html.isNullOrBlank()) {
        webView.loadDataWithBaseURL(virtualUrl, html, "text/html", "UTF-8", virtualUrl)
    } else {
        webView.loadUrl(virtualUrl)
    }
}
