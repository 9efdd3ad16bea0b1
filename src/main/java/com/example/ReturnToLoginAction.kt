/*
 * Forwards each no-argument invocation directly to LauncherViewModel.returnToLogin, adding
 * nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class ReturnToLoginAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.returnToLogin()
    }
}
