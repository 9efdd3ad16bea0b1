/*
 * Renders two full-width text fields bound to MutableState strings owned by the caller, so each
 * keystroke is written straight into that state and the caller reads the edited values back from
 * it.
 */
package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Column of the social tab holding the callsign and clan tag text fields.
@Composable
internal fun editProfileFields(
    callsignState: MutableState<String>,
    clanTagState: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The callsign edit is stored exactly as typed, with no trimming or length limit, and the
        // field redraws from callsignState.
        OutlinedTextField(
            value = callsignState.value,
            onValueChange = { callsignState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Callsign") },
            singleLine = true,
        )
        // Follows the callsign pattern, writing into clanTagState.
        OutlinedTextField(
            value = clanTagState.value,
            onValueChange = { clanTagState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Clan tag") },
            singleLine = true,
        )
    }
}
