package com.example.auth

import com.example.stubs.GameApiServer
import com.example.ui.GameDbAuth
import com.example.ui.GameDbAuth.VerifyResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J41 game-database login (GameDbAuth as the login dialog calls it, and GameAccountStore), J44 session refresh. */
@RunWith(RobolectricTestRunner::class)
class GameAccountTest {
    private val api = GameApiServer()

    @Before
    fun startApi() {
        System.setProperty("z4k.api.url", api.start())
    }

    @After
    fun stopApi() {
        api.stop()
        System.clearProperty("z4k.api.url")
    }

    @Test
    fun newUserIsCreatedThenValidAndAWrongPasswordIsRefused() = runBlocking {
        assertEquals(VerifyResult.NEW_USER, GameDbAuth.verifyUser("Survivor", "secret1"))
        assertNull(GameDbAuth.upsertUser("Survivor", "secret1"))
        assertEquals(VerifyResult.VALID, GameDbAuth.verifyUser("Survivor", "secret1"))
        assertEquals(VerifyResult.WRONG_PASSWORD, GameDbAuth.verifyUser("Survivor", "other12"))
        assertEquals(VerifyResult.PASSWORD_TOO_SHORT, GameDbAuth.verifyUser("Survivor", "x"))
        // An account with a password keeps it.
        assertEquals("exists", GameDbAuth.upsertUser("Survivor", "other12"))
        assertEquals(VerifyResult.VALID, GameDbAuth.verifyUser("survivor", "secret1"))
        // Without the database's answer the login is refused.
        api.dbOnline = false
        assertEquals(VerifyResult.WRONG_PASSWORD, GameDbAuth.verifyUser("Survivor", "secret1"))
    }
}
