package com.example.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes the report id as a String rather than a report object.
 */
class DeleteReportRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "deleteReport", "deleteReport(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ExtendedHubViewModel).deleteReport(p0)
    }
}
