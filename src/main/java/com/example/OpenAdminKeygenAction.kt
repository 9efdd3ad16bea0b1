/*
 * Forwards each no-argument invocation directly to LauncherViewModel.openAdminKeygen, adding
 * nothing.
 */
package com.example

import com.example.ui.LauncherViewModel

class OpenAdminKeygenAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.openAdminKeygen()
    }
}
