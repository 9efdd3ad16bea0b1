package com.example.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes the warning id String, matching the one parameter in the deleteWarning signature string.
 */
class DeleteWarningRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "deleteWarning", "deleteWarning(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ExtendedHubViewModel).deleteWarning(p0)
    }
}
