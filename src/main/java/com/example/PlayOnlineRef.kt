/*
 * Bound reference to LauncherViewModel.playOnline, usable as a no-argument Unit callback.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class PlayOnlineRef(private val viewModel: LauncherViewModel) : (() -> kotlin.Unit) {
    override fun invoke() = viewModel.playOnline()
}
