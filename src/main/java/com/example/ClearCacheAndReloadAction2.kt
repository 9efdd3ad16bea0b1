/*
 * Behaves like ClearCacheAndReloadAction: each invocation calls
 * LauncherViewModel.clearCacheAndReload once.
 */
package com.example

import com.example.ui.LauncherViewModel

class ClearCacheAndReloadAction2(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.clearCacheAndReload()
    }
}
