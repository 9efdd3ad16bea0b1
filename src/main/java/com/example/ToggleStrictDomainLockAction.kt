/*
 * Exposes LauncherViewModel.toggleStrictDomainLock as a plain () -> Unit callback for callers.
 */
package com.example

import com.example.ui.LauncherViewModel

class ToggleStrictDomainLockAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleStrictDomainLock()
    }
}
