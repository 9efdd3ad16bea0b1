/*
 * Stores each emitted list of active bans on the view model, then re-evaluates the current ban
 * against it.
 */
package com.example.ui

import com.example.model.ModerationBan
import kotlinx.coroutines.flow.FlowCollector

class BansCollector(private val viewModel: LauncherViewModel) : FlowCollector<List<ModerationBan>> {
    override suspend fun emit(value: List<ModerationBan>) {
        viewModel.latestActiveBans = value
        viewModel.evaluateCurrentBan()
    }
}
