package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

class BansCollector(private val viewModel: LauncherViewModel) : FlowCollector<List<BanRecord>> {
    override suspend fun emit(value: List<BanRecord>) {
        // The ban is re-evaluated on every emission, including an empty list.
        viewModel.latestActiveBans = value
        viewModel.evaluateCurrentBan()
    }
}
