/*
 * Bound reference to LauncherViewModel.returnToLogin, usable as a no-argument Unit callback.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class ReturnToLoginRef(private val viewModel: LauncherViewModel) : (() -> kotlin.Unit) {
    override fun invoke() = viewModel.returnToLogin()
}
