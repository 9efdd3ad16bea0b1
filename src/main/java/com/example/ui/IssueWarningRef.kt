/*
 * Adapts issueWarning to a function value, passing the two Strings, the severity and the callback
 * in order.
 */
package com.example.ui

import com.example.model.WarningSeverity

class IssueWarningRef(private val receiver: Any) : (String, String, WarningSeverity, () -> Unit) -> Unit {
    override fun invoke(p0: String, p1: String, p2: WarningSeverity, p3: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).issueWarning(p0, p1, p2, p3)
    }
}
