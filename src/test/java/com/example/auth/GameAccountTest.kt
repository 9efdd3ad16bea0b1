package com.example.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.AppTestHost
import com.example.model.LauncherLanguage
import com.example.network.ServerStatusRepository
import com.example.stubs.GameApiServer
import com.example.ui.stringsFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Game-database login (GameAccountStore, as the login dialog calls it) and the session refresh at start. */
@RunWith(RobolectricTestRunner::class)
class GameAccountTest {
    @get:Rule
    val host = AppTestHost()
    private val api get() = host.api
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun storeSignInCreatesTheAccountKeepsTheSessionAndRefusesAWrongPassword() = runBlocking {
        val created = GameAccountStore.signInWithGameDatabase(context, " Survivor ", "secret1", LauncherLanguage.EN).getOrThrow()
        assertEquals("Survivor", created.username)
        assertTrue(created.isNewAccount)
        val again = GameAccountStore.signInWithGameDatabase(context, "Survivor", "secret1", LauncherLanguage.EN).getOrThrow()
        assertFalse(again.isNewAccount)
        assertEquals(again, GameAccountStore.session.value)
        // Each session counts as a player online.
        assertEquals(2, ServerStatusRepository().fetchStatus().playersOnline)

        val wrong = GameAccountStore.signInWithGameDatabase(context, "Survivor", "other12", LauncherLanguage.FR)
        assertEquals(stringsFor(LauncherLanguage.FR).dbLoginFailed, wrong.exceptionOrNull()?.message)
        assertEquals(again, GameAccountStore.session.value)
        // Without the database's answer the login is refused.
        api.dbOnline = false
        assertTrue(GameAccountStore.signInWithGameDatabase(context, "Survivor", "secret1", LauncherLanguage.EN).isFailure)
    }

    @Test
    fun storedSessionIsRevalidatedAtStartKeptWhileUnreachableAndDroppedWhenRefused() = runBlocking {
        val session = GameAccountStore.signInWithGameDatabase(context, "Survivor", "secret1", LauncherLanguage.AR).getOrThrow()
        // A new start reads the stored session back and the server still knows it.
        GameAccountStore.init(context)
        assertEquals(session.token, GameAccountStore.session.value?.token)
        GameAccountStore.refreshSession(context)
        assertEquals(session.token, GameAccountStore.session.value?.token)

        api.stop()
        GameAccountStore.refreshSession(context)
        assertNotNull(GameAccountStore.session.value)

        // A server that no longer knows the token refuses it: the session is dropped, stored copy too.
        val fresh = GameApiServer()
        System.setProperty("z4k.api.url", fresh.start())
        GameAccountStore.refreshSession(context)
        fresh.stop()
        assertNull(GameAccountStore.session.value)
        GameAccountStore.init(context)
        assertNull(GameAccountStore.session.value)
    }
}
