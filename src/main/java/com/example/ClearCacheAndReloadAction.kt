/*
 * Each invocation forwards straight to LauncherViewModel.clearCacheAndReload, with no extra logic.
 */
package com.example

import com.example.ui.LauncherViewModel

class ClearCacheAndReloadAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.clearCacheAndReload()
    }
}
