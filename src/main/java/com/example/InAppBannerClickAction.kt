/*
 * Routes an in-app banner click callback to LauncherViewModel.onInAppBannerClicked.
 */
package com.example

import com.example.ui.LauncherViewModel

class InAppBannerClickAction(
    private val viewModel: LauncherViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.onInAppBannerClicked()
    }
}
