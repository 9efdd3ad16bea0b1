/*
 * Forwards each no-argument invocation directly to LauncherViewModel.toggleKeepScreenOn, adding
 * nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class ToggleKeepScreenOnAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleKeepScreenOn()
    }
}
