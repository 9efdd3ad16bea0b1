/*
 * Forwards each integer load-progress value unchanged to LauncherViewModel.onProgressChanged, as
 * an (Int) -> Unit.
 */
package com.example

import com.example.ui.LauncherViewModel

class OnProgressChangedHandler(
    private val viewModel: LauncherViewModel
) : (Int) -> Unit {

    override fun invoke(progress: Int) {
        viewModel.onProgressChanged(progress)
    }
}
