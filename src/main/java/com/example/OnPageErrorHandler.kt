/*
 * Passes each page error message string unchanged to LauncherViewModel.onPageError.
 */
package com.example

import com.example.ui.LauncherViewModel

class OnPageErrorHandler(
    private val viewModel: LauncherViewModel
) : (String) -> Unit {

    override fun invoke(error: String) {
        viewModel.onPageError(error)
    }
}
