package com.example.model

import androidx.annotation.Keep
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Global launcher configuration.
 *
 * Drives maintenance mode, the scrolling ticker, and per-feature kill switches.
 */
@IgnoreExtraProperties
@Keep
data class LauncherConfig(
    @DocumentId
    val id: String = "main",
    val maintenanceMode: Boolean = false,
    val maintenanceMessage: String = "السيرفر في وضع الصيانة مؤقتاً، سنعود قريباً.",
    val tickerEnabled: Boolean = false,
    val tickerText: String = "",
    // Per-feature kill switches.
    val shopEnabled: Boolean = true,
    val eventsEnabled: Boolean = true,
    val pollsEnabled: Boolean = true,
    val chatEnabled: Boolean = true,
    val clansEnabled: Boolean = true,
    val checkInEnabled: Boolean = true,
    val redeemEnabled: Boolean = true,
    val reportsEnabled: Boolean = true,
    val autoNotifyOrders: Boolean = true,
    val updatedBy: String = "",
    val updatedByName: String = "",
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)
