/*
 * Adapts assignStaffRole on an ExtendedHubViewModel to a four-argument function value; the
 * receiver is cast on each call, not at construction.
 */
package com.example.ui

import com.example.model.StaffRole

class AssignStaffRoleRef(private val receiver: Any) : (String, StaffRole, String?, () -> Unit) -> Unit {
    override fun invoke(p0: String, p1: StaffRole, p2: String?, p3: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).assignStaffRole(p0, p1, p2, p3)
    }
}
