/*
 * Forwards each no-argument invocation directly to LauncherViewModel.clearFirewallLogs, adding
 * nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class ClearFirewallLogsAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.clearFirewallLogs()
    }
}
