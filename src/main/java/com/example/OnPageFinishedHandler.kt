/*
 * Passes the finished page's URL string unchanged to LauncherViewModel.onPageFinished.
 */
package com.example

import com.example.ui.LauncherViewModel

class OnPageFinishedHandler(
    private val viewModel: LauncherViewModel
) : (String) -> Unit {

    override fun invoke(url: String) {
        viewModel.onPageFinished(url)
    }
}
