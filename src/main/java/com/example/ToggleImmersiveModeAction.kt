/*
 * Exposes LauncherViewModel.toggleImmersiveMode as a plain () -> Unit callback for callers.
 */
package com.example

import com.example.ui.LauncherViewModel

class ToggleImmersiveModeAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleImmersiveMode()
    }
}
