@file:JvmName("ExtendedHubRepositoryKt")

package com.example.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatCountdownMillis(targetMillis: Long, nowMillis: Long): String {
    // Past targets clamp to zero; sub-second remainder is dropped.
    val deltaSec = ((targetMillis - nowMillis).coerceAtLeast(0L)) / 1000L
    val days = deltaSec / 86_400L
    val hours = (deltaSec % 86_400L) / 3_600L
    val minutes = (deltaSec % 3_600L) / 60L
    val seconds = deltaSec % 60L
    // Example: 90_061_000 ms ahead gives "1d 01:01:01"; under a day, "01:01:01".
    return if (days > 0L) {
        String.format(Locale.US, "%dd %02d:%02d:%02d", days, hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}

fun formatShortDate(millis: Long): String {
    // Uses the device's default time zone.
    val formatter = SimpleDateFormat("dd/MM HH:mm", Locale.US)
    return formatter.format(Date(millis))
}
