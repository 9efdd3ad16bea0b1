/*
 * Drives ServerStatusRepository.fetchStatus against the API that AppTestHost serves, through three
 * server states in one test: fully up, up with the database flag off, and stopped. Each call reads
 * the server again, so one repository instance reports each change in turn.
 */
package com.example.network

import com.example.AppTestHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerStatusRepositoryTest {
    @get:Rule
    val host = AppTestHost()
    private val api get() = host.api

    @Test
    fun statusIsOnlineWithOrWithoutTheDatabaseAndUnreachableWhenTheServerIsDown() = runBlocking {
        val repo = ServerStatusRepository()
        val online = repo.fetchStatus()
        assertTrue(online.isOnline && online.dbConnected && !online.isChecking)
        assertEquals("PHP + MySQL OK", online.statusDetail)
        assertEquals(0, online.playersOnline)
        assertEquals(0, online.activeRooms)

        // With the host's database flag off, the server still answers, so isOnline stays true
        // while dbConnected and the detail text change.
        api.dbOnline = false
        val noDb = repo.fetchStatus()
        assertTrue(noDb.isOnline)
        assertFalse(noDb.dbConnected)
        assertEquals("PHP OK (DB offline)", noDb.statusDetail)

        // Once the server is stopped no response arrives, so latency is null and both flags are
        // false.
        api.stop()
        val down = repo.fetchStatus()
        assertFalse(down.isOnline || down.dbConnected)
        assertNull(down.latencyMs)
        assertEquals("unreachable", down.statusDetail)
    }
}
