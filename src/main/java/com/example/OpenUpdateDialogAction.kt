/*
 * Forwards each no-argument invocation directly to LauncherViewModel.openUpdateDialog, adding
 * nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class OpenUpdateDialogAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.openUpdateDialog()
    }
}
