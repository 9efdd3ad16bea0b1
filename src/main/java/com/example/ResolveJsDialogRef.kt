/*
 * Bound reference to LauncherViewModel.resolveJsDialog, passing the callback's Boolean result
 * straight through.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class ResolveJsDialogRef(private val viewModel: LauncherViewModel) : ((Boolean) -> kotlin.Unit) {
    override fun invoke(result: Boolean) = viewModel.resolveJsDialog(result)
}
