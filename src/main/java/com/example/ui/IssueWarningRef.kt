package com.example.ui

import com.example.model.WarningSeverity
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 4. The Function0 is handed to issueWarning as the last argument, exactly as received.
 */
class IssueWarningRef(receiver: Any) : FunctionReferenceImpl(4, receiver, ExtendedHubViewModel::class.java, "issueWarning", "issueWarning(Ljava/lang/String;Ljava/lang/String;Lcom/example/model/WarningSeverity;Lkotlin/jvm/functions/Function0;)V", 0), Function4<String, String, WarningSeverity, Function0<Unit>, Unit> {
    override fun invoke(p0: String, p1: String, p2: WarningSeverity, p3: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).issueWarning(p0, p1, p2, p3)
    }
}
