package com.example.auth

import android.content.Context
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.test.core.app.ApplicationProvider
import com.example.model.LauncherLanguage
import com.example.model.StaffRole
import com.example.model.normalizeUsernameKey
import com.example.stubs.GameApiServer
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** J42 Google sign-in through the stand-in provider, J45 staff-role resolution. */
@RunWith(RobolectricTestRunner::class)
class SignInAndRolesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun deviceWithoutFrameworkCredentialService() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        GameAccountStore.init(context)
    }

    @After
    fun signOut() {
        Firebase.auth.signOut()
        listOf("z4k.google.email", "z4k.google.name", "z4k.google.verified").forEach(System::clearProperty)
    }

    /** Runs [block] on the main dispatcher, idling the main looper (where Tasks and snapshots arrive) until it ends. */
    private fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async(block = block)
        val deadline = System.currentTimeMillis() + 10_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        check(result.isCompleted) { "timed out" }
        return runBlocking { result.await() }
    }

    /** Presses "sign in with Google" with the stand-in provider choosing [email] (none: the chooser is closed). */
    private fun googleSignIn(email: String?, verified: Boolean = true): String = onMain {
        if (email == null) System.clearProperty("z4k.google.email") else System.setProperty("z4k.google.email", email)
        System.setProperty("z4k.google.verified", verified.toString())
        val outcome = CompletableDeferred<String>()
        onGoogleSignInClicked(
            context, CredentialManager.create(context), this,
            onSuccess = { outcome.complete("signed in") },
            onError = { outcome.complete("error: $it") },
            onCancelled = { outcome.complete("cancelled") },
        )
        outcome.await()
    }

    private fun signedInUser(): FirebaseUser = onMain { authStateFlow(Firebase.auth).first { it != null }!! }

    @Test
    fun googleSignInSignsTheChosenAccountInToFirebaseOrIsCancelled() {
        System.setProperty("z4k.google.name", "Survivor One")
        assertEquals("signed in", googleSignIn("survivor@mail.example"))
        val user = signedInUser()
        assertEquals("survivor@mail.example", user.email)
        assertEquals("Survivor One", user.displayName)

        Firebase.auth.signOut()
        assertEquals("cancelled", googleSignIn(null))
        assertNull(onMain { authStateFlow(Firebase.auth).first() })
    }

    @Test
    fun firebaseRoleIsOwnerOnlyForTheVerifiedOwnerEmailAndAdminWithAnAdminsDocument() {
        googleSignIn("owner@mail.example")
        assertEquals(true to StaffRole.OWNER, onMain { staffRoleFlow(signedInUser()).first() })
        googleSignIn("owner@mail.example", verified = false)
        assertEquals(true to StaffRole.PLAYER, onMain { staffRoleFlow(signedInUser()).first() })

        googleSignIn("helper@mail.example")
        val user = signedInUser()
        assertEquals(StaffRole.PLAYER, onMain { cachedStaffRoleFlow(user).first() })
        launcherFirestore().collection("admins").document(user.uid).set(mapOf("email" to user.email))
        assertEquals(StaffRole.ADMIN, onMain { cachedStaffRoleFlow(user).first() })
    }

    @Test
    fun gameSessionRoleIsTheHigherOfItsDatabaseRoleAndItsStaffAccount() {
        val api = GameApiServer()
        System.setProperty("z4k.api.url", api.start())
        try {
            assertEquals(StaffRole.PLAYER, onMain { GameAccountStore.staffRoleFlow().first() })
            onMain { GameAccountStore.signInWithGameDatabase(context, "Rider", "secret1", LauncherLanguage.EN).getOrThrow() }
            launcherFirestore().collection("staff_accounts").document(normalizeUsernameKey("Rider"))
                .set(mapOf("username" to "Rider", "role" to "helper"))
            assertEquals(StaffRole.HELPER, onMain { GameAccountStore.staffRoleFlow().first() })
            onMain { GameAccountStore.signOut() }
            assertEquals(StaffRole.PLAYER, onMain { GameAccountStore.staffRoleFlow().first() })
        } finally {
            api.stop()
            System.clearProperty("z4k.api.url")
        }
    }
}
