/*
 * Drives Google sign-in through onGoogleSignInClicked, with system properties choosing the account
 * the provider hands back, then checks the Firebase user it produces and the staff role derived
 * from it. googleSignIn runs the click handler on the main thread and waits on a
 * CompletableDeferred that whichever callback fires completes with a label, so each test compares
 * plain strings. Role checks take the first value of staffRoleFlow, cachedStaffRoleFlow or
 * GameAccountStore.staffRoleFlow, before and after writing documents through launcherFirestore.
 */
package com.example.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.test.core.app.ApplicationProvider
import com.example.AppTestHost
import com.example.onMain
import com.example.model.LauncherLanguage
import com.example.model.StaffRole
import com.example.model.normalizeUsernameKey
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Google sign-in through the stand-in provider, and staff-role resolution. */
@RunWith(RobolectricTestRunner::class)
class SignInAndRolesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule
    val host = AppTestHost()

    /** Presses "sign in with Google" with the stand-in provider choosing [email] (none: the chooser is closed). */
    private fun googleSignIn(email: String?, verified: Boolean = true): String = onMain {
        if (email == null) System.clearProperty("z4k.google.email") else System.setProperty("z4k.google.email", email)
        // System properties are process-wide, so the verified flag is rewritten on every call;
        // otherwise a false flag from one sign-in would carry into the next.
        System.setProperty("z4k.google.verified", verified.toString())
        // All three callbacks complete this one deferred, and complete has no effect once it is
        // already completed, so only the first outcome is returned.
        val outcome = CompletableDeferred<String>()
        onGoogleSignInClicked(
            context, CredentialManager.create(context), this,
            onSuccess = { outcome.complete("signed in") },
            onError = { outcome.complete("error: $it") },
            onCancelled = { outcome.complete("cancelled") },
        )
        // Suspends until a callback fires; if none ever does, the test hangs instead of failing.
        outcome.await()
    }

    /**
     * The predicate skips any signed-out emission, so this returns only once Firebase reports a
     * user, and the !! cannot throw.
     */
    private fun signedInUser(): FirebaseUser = onMain { authStateFlow(Firebase.auth).first { it != null }!! }

    private fun roleOf(user: FirebaseUser) = onMain { staffRoleFlow(user).first() }

    @Test
    fun googleSignInSignsTheChosenAccountInToFirebaseOrIsCancelled() {
        System.setProperty("z4k.google.name", "Survivor One")
        assertEquals("signed in", googleSignIn("survivor@mail.example"))
        val user = signedInUser()
        assertEquals("survivor@mail.example", user.email)
        assertEquals("Survivor One", user.displayName)

        // Signing out first means a null auth state afterwards shows the cancelled attempt signed
        // nobody in.
        Firebase.auth.signOut()
        assertEquals("cancelled", googleSignIn(null))
        assertNull(onMain { authStateFlow(Firebase.auth).first() })
    }

    @Test
    fun firebaseRoleIsOwnerOnlyForTheVerifiedOwnerEmailAndAdminWithAnAdminsDocument() {
        googleSignIn("owner@mail.example")
        assertEquals(true to StaffRole.OWNER, roleOf(signedInUser()))
        // The same owner email, unverified, resolves to PLAYER, so OWNER needs both the email and
        // the verified flag.
        googleSignIn("owner@mail.example", verified = false)
        assertEquals(true to StaffRole.PLAYER, roleOf(signedInUser()))

        googleSignIn("helper@mail.example")
        val user = signedInUser()
        // With no admins document the cached role is PLAYER; writing admins/{uid} then turns it
        // into ADMIN.
        assertEquals(StaffRole.PLAYER, onMain { cachedStaffRoleFlow(user).first() })
        launcherFirestore().collection("admins").document(user.uid).set(mapOf("email" to user.email))
        assertEquals(StaffRole.ADMIN, onMain { cachedStaffRoleFlow(user).first() })
    }

    @Test
    fun gameSessionRoleIsTheHigherOfItsDatabaseRoleAndItsStaffAccount() {
        // Without a game session the flow emits a null username with PLAYER.
        assertEquals(null to StaffRole.PLAYER, onMain { GameAccountStore.staffRoleFlow().first() })
        onMain { GameAccountStore.signInWithGameDatabase(context, "Rider", "secret1", LauncherLanguage.EN).getOrThrow() }
        // The document id is the normalized key of the name, which the role lookup has to find.
        launcherFirestore().collection("staff_accounts").document(normalizeUsernameKey("Rider"))
            .set(mapOf("username" to "Rider", "role" to "helper"))
        // The staff document's "helper" role ranks above the database role here, so the pair is
        // ("Rider", HELPER).
        assertEquals("Rider" to StaffRole.HELPER, onMain { GameAccountStore.staffRoleFlow().first() })
        onMain { GameAccountStore.signOut() }
        // After signOut the flow is back to (null, PLAYER).
        assertEquals(null to StaffRole.PLAYER, onMain { GameAccountStore.staffRoleFlow().first() })
    }
}
