/*
 * Exposes LauncherViewModel.dismissUpdateDialog as a plain () -> Unit callback for callers.
 */
package com.example

import com.example.ui.LauncherViewModel

class DismissUpdateDialogAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.dismissUpdateDialog()
    }
}
