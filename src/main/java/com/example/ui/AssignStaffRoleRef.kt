package com.example.ui

import com.example.model.StaffRole
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The third parameter is nullable and reaches assignStaffRole exactly as given, including null.
 */
class AssignStaffRoleRef(receiver: Any) : FunctionReferenceImpl(4, receiver, ExtendedHubViewModel::class.java, "assignStaffRole", "assignStaffRole(Ljava/lang/String;Lcom/example/model/StaffRole;Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V", 0), Function4<String, StaffRole, String?, Function0<Unit>, Unit> {
    override fun invoke(p0: String, p1: StaffRole, p2: String?, p3: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).assignStaffRole(p0, p1, p2, p3)
    }
}
