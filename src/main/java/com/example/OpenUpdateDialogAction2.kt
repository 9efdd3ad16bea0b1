/*
 * Same forwarding as OpenUpdateDialogAction: each invocation calls
 * LauncherViewModel.openUpdateDialog.
 */
package com.example

import com.example.ui.LauncherViewModel

class OpenUpdateDialogAction2(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.openUpdateDialog()
    }
}
