/*
 * Wraps LauncherViewModel.applyLiveLauncherUpdate as a plain no-argument function value for
 * callers.
 */
package com.example

import com.example.ui.LauncherViewModel

class ApplyLiveLauncherUpdateAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.applyLiveLauncherUpdate()
    }
}
