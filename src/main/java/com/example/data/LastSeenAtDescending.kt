package com.example.data

import com.example.model.PlayerPresence
import com.google.firebase.Timestamp

// Most recently seen first; a missing lastSeenAt counts as the epoch.
class LastSeenAtDescending : Comparator<PlayerPresence> {
    override fun compare(a: PlayerPresence, b: PlayerPresence): Int {
        val bt = b.lastSeenAt ?: Timestamp(0, 0)
        val at = a.lastSeenAt ?: Timestamp(0, 0)
        // Comparing b to a gives descending order, so players without lastSeenAt sort last.
        return bt.compareTo(at)
    }
}
