/*
 * Passes the URL of a page that started loading to LauncherViewModel.onPageStarted.
 */
package com.example

import com.example.ui.LauncherViewModel

class OnPageStartedHandler(
    private val viewModel: LauncherViewModel
) : (String) -> Unit {

    override fun invoke(url: String) {
        viewModel.onPageStarted(url)
    }
}
