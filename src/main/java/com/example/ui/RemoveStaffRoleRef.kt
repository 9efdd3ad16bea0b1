package com.example.ui

import com.example.model.StaffAccountRecord
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the whole StaffAccountRecord to removeStaffRole, not just an id.
 */
class RemoveStaffRoleRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "removeStaffRole", "removeStaffRole(Lcom/example/model/StaffAccountRecord;)V", 0), Function1<StaffAccountRecord, Unit> {
    override fun invoke(p0: StaffAccountRecord) {
        (receiver as ExtendedHubViewModel).removeStaffRole(p0)
    }
}
