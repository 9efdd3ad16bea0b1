/*
 * Holds a username, token, role and device ID for one session; verifiedAtMillis defaults to
 * construction time in epoch milliseconds.
 */
package com.example.model

data class GameDbSession(
    val username: String,
    val token: String,
    val dbRole: StaffRole = StaffRole.PLAYER,
    val kills: Int = 0,
    val deviceId: String = "",
    val isNewAccount: Boolean = false,
    val verifiedAtMillis: Long = System.currentTimeMillis()
)
