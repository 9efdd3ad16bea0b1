package com.example

import com.example.ui.LauncherViewModel

/**
 * Bound reference to [LauncherViewModel.dismissInAppBanner], usable as a `() -> Unit` callback.
 */
internal class DismissInAppBannerRef(private val viewModel: LauncherViewModel) : (() -> kotlin.Unit) {
    /**
     * Forwards each call to the view model captured at construction and holds no other state.
     */
    override fun invoke() = viewModel.dismissInAppBanner()
}
