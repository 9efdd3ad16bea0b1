/*
 * Button label text that switches with the clan's verified flag, in the small label style.
 */
package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.model.Clan

@Composable
internal fun RowScope.OutlinedButtonLabel(clan: Clan) {
    // A verified clan gets the unverify wording, and an unverified one gets the verify wording
    // with a check mark.
    Text(
        if (clan.verified) "إلغاء التوثيق" else "توثيق ✓",
        style = MaterialTheme.typography.labelSmall,
    )
}
