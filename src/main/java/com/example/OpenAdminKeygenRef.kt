/*
 * Bound reference to LauncherViewModel.openAdminKeygen, usable as a no-argument Unit callback.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class OpenAdminKeygenRef(private val viewModel: LauncherViewModel) : (() -> kotlin.Unit) {
    override fun invoke() = viewModel.openAdminKeygen()
}
