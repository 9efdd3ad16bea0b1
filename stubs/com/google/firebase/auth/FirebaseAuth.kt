// Stands in for Firebase Authentication: Google ID-token sign-in held in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.mainThreadTask
import com.google.firebase.onMainThread
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * The signed-in user, if any. Signing in with a Google credential takes the user from the claims
 * of its ID token (a JWT: base64url JSON payload between the first and second dots).
 * Auth-state listeners are called on the main thread when added and on every sign-in or sign-out.
 */
class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        onMainThread { if (listener in listeners) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = mainThreadTask {
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(credential.idToken!!.split('.')[1])))
        } catch (e: Exception) {
            throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.")
        }
        val uid = claims.optString("sub").ifEmpty {
            throw FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential has no subject.")
        }
        val user = FirebaseUser(
            uid,
            claims.optString("email").ifEmpty { null },
            claims.optBoolean("email_verified"),
            claims.optString("name").ifEmpty { null },
        )
        changeUser(user)
        AuthResult(user)
    }

    fun signOut() = changeUser(null)

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { listener -> onMainThread { if (listener in listeners) listener.onAuthStateChanged(this) } }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

/** A signed-in user; its ID token is an unsigned JWT with the user's claims. */
class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val isEmailVerified: Boolean,
    val displayName: String?,
) {
    val tenantId: String? get() = null

    val providerData: List<UserInfo> = listOf(UserInfo(GoogleAuthProvider.PROVIDER_ID, email))

    private val idToken = listOf(
        JSONObject().put("alg", "none").put("typ", "JWT"),
        JSONObject().put("sub", uid).put("email", email).put("email_verified", isEmailVerified),
    ).joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = mainThreadTask { GetTokenResult(idToken) }
}

/** The user's account at one sign-in provider. */
class UserInfo internal constructor(val providerId: String, val email: String?)

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    internal const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
