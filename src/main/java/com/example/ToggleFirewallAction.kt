/*
 * Forwards each no-argument invocation directly to LauncherViewModel.toggleFirewall, adding
 * nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class ToggleFirewallAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleFirewall()
    }
}
