/*
 * Forwards each no-argument invocation directly to LauncherViewModel.reloadPage, adding nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class ReloadPageAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.reloadPage()
    }
}
