package com.example.ui

import com.example.model.ReportStatus
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The third parameter is a nullable String, and null reaches updateReportStatus unchanged.
 */
class UpdateReportStatusRef(receiver: Any) : FunctionReferenceImpl(3, receiver, ExtendedHubViewModel::class.java, "updateReportStatus", "updateReportStatus(Ljava/lang/String;Lcom/example/model/ReportStatus;Ljava/lang/String;)V", 0), Function3<String, ReportStatus, String?, Unit> {
    override fun invoke(p0: String, p1: ReportStatus, p2: String?) {
        (receiver as ExtendedHubViewModel).updateReportStatus(p0, p1, p2)
    }
}
