package com.example.stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * Stand-in for Google's sign-in credential provider (Play services), which is not on this machine.
 * Credential Manager finds it through the manifest's CREDENTIAL_PROVIDER_KEY meta-data, on a device
 * without the framework credential service. It answers a [GetGoogleIdOption] with a Google ID token
 * credential for the account the system properties `z4k.google.email`, `z4k.google.name` and
 * `z4k.google.verified` (default true) name, and with a cancellation when no e-mail is set, as
 * when the user closes the account chooser. The ID token is an unsigned JWT (nothing here checks a
 * signature); its payload carries sub, email, email_verified and name, and aud is the requested
 * server client id.
 */
class GoogleIdCredentialProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        val email = System.getProperty("z4k.google.email")?.trim()
        executor.execute {
            when {
                option == null -> callback.onError(NoCredentialException("Only Google ID requests are answered"))
                email.isNullOrEmpty() -> callback.onError(GetCredentialCancellationException("No Google account chosen"))
                else -> {
                    val name = System.getProperty("z4k.google.name") ?: email.substringBefore('@')
                    val verified = System.getProperty("z4k.google.verified")?.toBoolean() ?: true
                    val credential = GoogleIdTokenCredential.Builder()
                        .setId(email)
                        .setDisplayName(name)
                        .setIdToken(idToken(email, name, verified, option.serverClientId))
                        .build()
                    callback.onResult(GetCredentialResponse(credential))
                }
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google ID tokens are only read")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idToken(email: String, name: String, verified: Boolean, audience: String): String {
        val now = System.currentTimeMillis() / 1000
        // A stable numeric subject per e-mail, as Google gives one per account.
        val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.lowercase().toByteArray())).toString().take(21)
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", sub)
            .put("email", email)
            .put("email_verified", verified)
            .put("name", name)
            .put("iat", now)
            .put("exp", now + 3600)
        return "${b64(header.toString().toByteArray())}.${b64(payload.toString().toByteArray())}."
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
