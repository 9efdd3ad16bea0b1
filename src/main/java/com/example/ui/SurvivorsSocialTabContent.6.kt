package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

// Button and dialog-action helpers for the profile and clan forms. The state accessors they
// call are declared elsewhere.

@Composable
private fun RowScope.SendButtonLabel(strings: LauncherStrings) {
    Text(
        strings.send,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun hideEditProfileDialog(showEditProfileDialog: MutableState<Boolean>): () -> Unit = { setShowEditProfileDialog(showEditProfileDialog, false) }

@Composable
private fun onCallsignChange(callsign: MutableState<String>): (String) -> Unit = { value -> writeCallsign(callsign, value.take(30)) }

@Composable
private fun onClanTagChange(clanTag: MutableState<String>): (String) -> Unit = { value -> writeClanTag(clanTag, value.uppercase(Locale.US).take(8)) }

@Composable
private fun SaveProfileButton(
    onSaveProfile: (String, String, () -> Unit) -> Unit,
    isBusy: Boolean,
    callsign: MutableState<String>,
    clanTag: MutableState<String>,
    showEditProfileDialog: MutableState<Boolean>,
    strings: LauncherStrings
) {
    // The fields are read when clicked, so the remembered lambda sends current text. The dialog
    // closes only when onSaveProfile invokes the trailing callback.
    val saveClick = remember(onSaveProfile) {
        {
            onSaveProfile(
                readCallsign(callsign),
                readClanTag(clanTag)
            ) {
                setShowEditProfileDialog(showEditProfileDialog, false)
            }
        }
    }
    Button(
        onClick = saveClick,
        enabled = !isBusy && readCallsign(callsign).trim().isNotBlank()
    ) {
        Text(strings.save)
    }
}

@Composable
private fun CancelEditButton(
    showEditProfileDialog: MutableState<Boolean>,
    strings: LauncherStrings
) {
    val cancelClick = remember { { setShowEditProfileDialog(showEditProfileDialog, false) } }
    TextButton(onClick = cancelClick) {
        Text(strings.cancel)
    }
}

@Composable
private fun onNameChange(name: MutableState<String>): (String) -> Unit = { value -> writeName(name, value.take(36)) }

@Composable
private fun onTagChange(tag: MutableState<String>): (String) -> Unit = { value -> writeTag(tag, value.uppercase(Locale.US).take(6)) }

@Composable
private fun onDescChange(desc: MutableState<String>): (String) -> Unit = { value -> writeDesc(desc, value.take(240)) }

@Composable
private fun onDiscordChange(discord: MutableState<String>): (String) -> Unit = { value -> writeDiscord(discord, value.take(240)) }

@Composable
private fun onRecruitingChange(recruiting: MutableState<Boolean>): (Boolean) -> Unit = { value -> writeRecruiting(recruiting, value) }

@Composable
private fun hideCreateClanDialog(showCreateClanDialog: MutableState<Boolean>): () -> Unit = { setShowCreateClanDialog(showCreateClanDialog, false) }

@Composable
private fun CreateClanButton(
    onCreateClan: (String, String, String, Int, Boolean, String?, () -> Unit) -> Unit,
    isBusy: Boolean,
    name: MutableState<String>,
    tag: MutableState<String>,
    desc: MutableState<String>,
    members: MutableState<String>,
    recruiting: MutableState<Boolean>,
    discord: MutableState<String>,
    showCreateClanDialog: MutableState<Boolean>
) {
    val createClick = remember(onCreateClan) {
        {
            onCreateClan(
                readName(name),
                readTag(tag),
                readDesc(desc),
                readMembers(members).toIntOrNull() ?: 1,
                readRecruiting(recruiting),
                readDiscord(discord).trim().takeIf { it.isNotBlank() }
            ) {
                setShowCreateClanDialog(showCreateClanDialog, false)
            }
        }
    }
    Button(
        onClick = createClick,
        enabled = !isBusy && readName(name).trim().length >= 2 && readTag(tag).trim().length >= 2,
        content = { CreateClanButtonLabel() }
    )
}

@Composable
private fun CancelCreateClanButton(
    showCreateClanDialog: MutableState<Boolean>
) {
    val cancelClick = remember { { setShowCreateClanDialog(showCreateClanDialog, false) } }
    TextButton(onClick = cancelClick, content = { CreateClanCancelLabel() })
}
