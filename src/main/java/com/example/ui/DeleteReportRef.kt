/*
 * Forwards a report id String to deleteReport on the receiver, cast per call.
 */
package com.example.ui

class DeleteReportRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as ExtendedHubViewModel).deleteReport(p0)
    }
}
