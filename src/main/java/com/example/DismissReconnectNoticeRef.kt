/*
 * Bound reference to LauncherViewModel.dismissReconnectNotice, usable as a no-argument Unit
 * callback.
 */
package com.example

import com.example.ui.LauncherViewModel

internal class DismissReconnectNoticeRef(private val viewModel: LauncherViewModel) : (() -> kotlin.Unit) {
    override fun invoke() = viewModel.dismissReconnectNotice()
}
