/*
 * Forwards a StaffAccountRecord to removeStaffRole; the receiver is cast to ExtendedHubViewModel
 * per call.
 */
package com.example.ui

import com.example.model.StaffAccountRecord

class RemoveStaffRoleRef(private val receiver: Any) : (StaffAccountRecord) -> Unit {
    override fun invoke(p0: StaffAccountRecord) {
        (receiver as ExtendedHubViewModel).removeStaffRole(p0)
    }
}
