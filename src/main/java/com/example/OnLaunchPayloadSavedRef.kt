/*
 * Bound reference to LauncherViewModel.onLaunchPayloadSaved, usable as a callback that passes each
 * saved LaunchPayload straight through.
 */
package com.example

import com.example.model.LaunchPayload
import com.example.ui.LauncherViewModel

internal class OnLaunchPayloadSavedRef(private val viewModel: LauncherViewModel) : ((LaunchPayload) -> kotlin.Unit) {
    override fun invoke(payload: LaunchPayload) = viewModel.onLaunchPayloadSaved(payload)
}
