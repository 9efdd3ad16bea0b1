/*
 * Forwards each no-argument invocation directly to LauncherViewModel.toggleAntiDdos, adding
 * nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class ToggleAntiDdosAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleAntiDdos()
    }
}
