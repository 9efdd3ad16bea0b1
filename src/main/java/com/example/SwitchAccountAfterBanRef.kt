/*
 * Bound reference to LauncherViewModel.switchAccountAfterBan, usable as a no-argument Unit
 * callback.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class SwitchAccountAfterBanRef(private val viewModel: LauncherViewModel) : (() -> kotlin.Unit) {
    override fun invoke() = viewModel.switchAccountAfterBan()
}
