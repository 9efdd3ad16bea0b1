/*
 * Snapshot of one server check; the defaults describe a check still running with nothing known
 * yet.
 */
package com.example.network

data class ServerStatusState(
    val isChecking: Boolean = true,
    val isOnline: Boolean = false,
    val dbConnected: Boolean = false,
    val latencyMs: Long? = null,
    val playersOnline: Int? = null,
    val activeRooms: Int? = null,
    val lastCheckedEpochMs: Long = 0L,
    val statusDetail: String? = null
)
