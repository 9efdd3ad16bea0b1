package com.example

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.auth.GameAccountStore
import com.example.stubs.GameApiServer
import com.example.stubs.StorageServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.tasks.await
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager

/**
 * The host's part, for the tests and the runner: the stand-ins start empty and running, the
 * settings point at them, and the device has no framework credential service (so Credential
 * Manager finds the sign-in stand-in the manifest names). Goes outside the activity rule.
 */
class AppTestHost : ExternalResource() {
    val api = GameApiServer()
    val storage = StorageServer()

    override fun before() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.clearAll()
        GameAccountStore.init(ApplicationProvider.getApplicationContext())
        // The view-model factory keeps the Application it was first made with in a static, which
        // outlives a test: each test's view models get that test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        System.setProperty("z4k.api.url", api.start())
        System.setProperty("z4k.storage.url", storage.start())
        System.setProperty("firebase.storageBucket", "launcher-test-bucket")
        HttpsURLConnection.setDefaultSSLSocketFactory(storage.sslContext.socketFactory)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // A device on a network with internet access.
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
    }

    override fun after() {
        api.stop()
        storage.stop()
        FirebaseAuth.getInstance().signOut()
        listOf("z4k.api.url", "z4k.storage.url", "firebase.storageBucket", "z4k.google.email", "z4k.google.name", "z4k.google.verified").forEach(System::clearProperty)
    }
}

/** Runs [block] on the main thread, idling the main looper (where the stand-ins deliver) until it ends. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    val result = CoroutineScope(Dispatchers.Main.immediate).async(block = block)
    val deadline = System.currentTimeMillis() + 10_000
    while (!result.isCompleted && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!result.isCompleted) Thread.sleep(5)
    }
    @Suppress("OPT_IN_USAGE")
    return result.getCompleted()
}

/** Signs in to the Firebase Auth stand-in with a Google ID token for [email], as the sign-in stand-in issues it. */
fun signIn(email: String, verified: Boolean = true, uid: String = "uid-" + email.substringBefore('@')): FirebaseUser =
    onMain { signInWithGoogle(email, verified, uid) }

/** [signIn] from a coroutine already on the main thread. */
suspend fun signInWithGoogle(email: String, verified: Boolean = true, uid: String = "uid-" + email.substringBefore('@')): FirebaseUser {
    val enc = Base64.getUrlEncoder().withoutPadding()
    val claims = """{"sub":"$uid","email":"$email","email_verified":$verified,"name":"${email.substringBefore('@')}"}"""
    val token = "${enc.encodeToString("{}".toByteArray())}.${enc.encodeToString(claims.toByteArray())}."
    return FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await().user!!
}

/** The documents of [collection] in the default database. */
fun docs(collection: String): List<DocumentSnapshot> = onMain { FirebaseFirestore.getInstance().collection(collection).get().await() }.documents

/** The game WebView in the activity's view tree. */
fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

/** A request for the page's main frame, as the WebView hands it to its client. */
fun mainFrame(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
