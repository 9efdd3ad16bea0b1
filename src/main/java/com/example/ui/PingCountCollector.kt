/*
 * Copies each emitted count of active launcher members into the view model's UI state.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class PingCountCollector(private val viewModel: LauncherViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._uiState.update { it.copy(activeLauncherMembers = value) }
    }
}
