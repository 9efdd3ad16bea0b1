/*
 * Orders admins newest first by addedAt, treating a missing addedAt as the epoch so those sort
 * last.
 */
package com.example.data

import com.example.model.AdminUser
import com.google.firebase.Timestamp

class AdminsByAddedAtComparator : Comparator<AdminUser> {
    override fun compare(a: AdminUser, b: AdminUser): Int {
        val aTime = a.addedAt ?: Timestamp(0, 0)
        val bTime = b.addedAt ?: Timestamp(0, 0)
        return compareValues(bTime, aTime) // Descending order
    }
}
