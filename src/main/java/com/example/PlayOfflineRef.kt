/*
 * Bound reference to LauncherViewModel.playOffline, passing the callback's String argument
 * straight through.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class PlayOfflineRef(private val viewModel: LauncherViewModel) : ((String) -> kotlin.Unit) {
    override fun invoke(payload: String) = viewModel.playOffline(payload)
}
