/*
 * Passes the chosen HubTab to LauncherViewModel.openHub and exposes this as a (HubTab) -> Unit.
 */
package com.example

import com.example.ui.HubTab
import com.example.ui.LauncherViewModel

class OpenHubAction(
    private val viewModel: LauncherViewModel
) : (HubTab) -> Unit {

    override fun invoke(tab: HubTab) {
        viewModel.openHub(tab)
    }
}
