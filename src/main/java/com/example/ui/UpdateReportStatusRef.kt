/*
 * Forwards a report id, new ReportStatus and optional String to updateReportStatus; a null third
 * argument is passed on unchanged.
 */
package com.example.ui

import com.example.model.ReportStatus

class UpdateReportStatusRef(private val receiver: Any) : (String, ReportStatus, String?) -> Unit {
    override fun invoke(p0: String, p1: ReportStatus, p2: String?) {
        (receiver as ExtendedHubViewModel).updateReportStatus(p0, p1, p2)
    }
}
