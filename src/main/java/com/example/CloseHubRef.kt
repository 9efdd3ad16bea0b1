/*
 * Bound reference to LauncherViewModel.closeHub, usable as a no-argument Unit callback.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class CloseHubRef(private val viewModel: LauncherViewModel) : (() -> kotlin.Unit) {
    override fun invoke() = viewModel.closeHub()
}
