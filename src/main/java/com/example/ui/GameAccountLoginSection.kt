/*
 * Builds the Compose screens for staff roles and account login. RoleBadgeChip draws a tinted role
 * tag that the roles card reuses for the current role, the legend and each staff record.
 * AdminRolesManagerCard keeps its form fields in local state and passes assign and remove requests
 * to caller callbacks, with isBusy disabling those actions. GameDbAccountLoginSection keeps the
 * credential fields locally and runs signInToGameDatabase in a coroutine, passing it the state
 * holders. Its optional Google path goes through onGoogleSignInClicked, whose success, error and
 * cancel callbacks update this section's loading and error state.
 */
package com.example.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.credentials.CredentialManager
import com.example.R
import com.example.auth.onGoogleSignInClicked
import com.example.model.StaffAccountRecord
import com.example.model.StaffRole
import com.example.ui.theme.BloodRed
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Draws a small rounded tag for a role, using the role's color three ways: 20% alpha for the fill,
 * 78% for the border and full strength for the text. The label comes from the role in the current
 * launcher language.
 */
@Composable
fun RoleBadgeChip(role: StaffRole, modifier: Modifier = Modifier) {
    val strings = LocalLauncherStrings.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = role.color.copy(alpha = 0.2f),
        border = BorderStroke(1.dp, role.color.copy(alpha = 0.78f)),
    ) {
        // Locale.ROOT gives the same uppercase result on every device, so locale casing rules,
        // such as the Turkish dotted i, cannot change the label.
        Text(
            text = role.label(strings.lang).uppercase(Locale.ROOT),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            color = role.color,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        )
    }
}

/**
 * Shows the signed-in role, a legend of every staff role with its permissions, and a management
 * form when the role permits it. The form only collects input: assigning and removing go through
 * the caller's callbacks, and isBusy turns off the save and delete buttons while the caller is
 * working.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminRolesManagerCard(
    currentRole: StaffRole,
    staffAccounts: List<StaffAccountRecord>,
    isBusy: Boolean,
    onAssignStaffRole: (String, StaffRole, String?, () -> Unit) -> Unit,
    onRemoveStaffRole: (StaffAccountRecord) -> Unit,
) {
    val strings = LocalLauncherStrings.current
    var targetUser by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Only the roles this user's role may grant appear as chips. The list is recomputed only when
    // currentRole changes, not on every recomposition.
    val assignable = remember(currentRole) {
        StaffRole.STAFF_ASSIGNABLE.filter { currentRole.canAssignRole(it) }
    }
    // The selection is reset whenever the assignable list changes, so a chip chosen under an
    // earlier role cannot stay selected. HELPER is only a fallback for an empty list, and the form
    // is hidden in that case anyway.
    var selectedRole by remember(assignable) { mutableStateOf(assignable.firstOrNull() ?: StaffRole.HELPER) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // الرتبة الحالية + وصفها كاملاً
        TacticalSectionCard(accent = currentRole.color) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "🛡 ${strings.adminTabRoles}",
                    color = BoneWhite,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
                RoleBadgeChip(currentRole)
            }

            // The legend goes through the full STAFF_ASSIGNABLE list, not the filtered one, so
            // roles this user cannot grant are still described.
            StaffRole.STAFF_ASSIGNABLE.forEach { r ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoleBadgeChip(r, modifier = Modifier.width(86.dp))
                    Text(
                        text = r.permissionsSummary(strings.lang),
                        modifier = Modifier.weight(1f),
                        color = MutedRose,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    )
                }
            }
        }

        // تعيين رتبة جديدة لحساب
        if (currentRole.canManageStaff && assignable.isNotEmpty()) {
            // This card appears only when the role can manage staff and can grant at least one
            // role. The staff list below sits inside it, so users without that right see neither
            // the form nor the list.
            TacticalSectionCard(accent = BloodRed) {
                Text(
                    text = "تعيين رتبة لحساب داخل اللعبة (Database Username)",
                    color = BoneWhite,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Input longer than 32 characters is cut to its first 32, so pasting 40 characters
                // keeps only the first 32.
                OutlinedTextField(
                    value = targetUser,
                    onValueChange = { targetUser = it.take(32) },
                    modifier = Modifier.fillMaxWidth().testTag("staff_role_username_input"),
                    label = { Text(strings.usernameLabel) },
                    singleLine = true,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    assignable.forEach { r ->
                        FilterChip(
                            selected = selectedRole == r,
                            onClick = { selectedRole = r },
                            label = {
                                Text(
                                    r.label(strings.lang),
                                    color = if (selectedRole == r) r.color else BoneWhite,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            },
                            modifier = Modifier.testTag("role_chip_${r.raw}"),
                        )
                    }
                }
                // The note is cut to 120 characters as it is typed.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("ملاحظة (اختياري)") },
                    singleLine = true,
                )
                // A blank or whitespace-only note, such as "   ", is sent as null. The username is
                // sent untrimmed, while the enable check below trims it: " a " trims to "a"
                // (length 1), so the button stays disabled. The fields are cleared only when the
                // handler calls the lambda passed as its last argument; this composable never
                // clears them on its own, so the input stays in place if the handler never calls
                // it.
                Button(
                    onClick = {
                        onAssignStaffRole(targetUser, selectedRole, note.trim().ifBlank { null }) {
                            targetUser = ""
                            note = ""
                        }
                    },
                    modifier = Modifier.fillMaxWidth().minimumInteractiveComponentSize().testTag("assign_staff_role_btn"),
                    enabled = !isBusy && targetUser.trim().length >= 2,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = selectedRole.color,
                        contentColor = Color(0xFF0A0404),
                    ),
                ) {
                    Text("${strings.save} (${selectedRole.label(strings.lang)})", fontWeight = FontWeight.Black)
                }

                // Each record's stored role string goes through StaffRole.fromRaw so it can be
                // shown with the same badge as the chips above.
                if (staffAccounts.isNotEmpty()) {
                    HorizontalDivider(color = BloodRed.copy(alpha = 0.25f))
                    staffAccounts.forEach { rec ->
                        val r = StaffRole.fromRaw(rec.role)
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = rec.username,
                                        color = BoneWhite,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    RoleBadgeChip(r)
                                }
                                // Notes that are null, empty or whitespace-only are not shown.
                                rec.note?.takeIf { it.isNotBlank() }?.let { n ->
                                    Text(n, color = MutedRose, style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                                }
                            }
                            // The same canAssignRole check decides which roles can be granted and
                            // which records get a delete button, so a user can remove only roles
                            // they could also grant.
                            if (currentRole.canAssignRole(r)) {
                                IconButton(
                                    onClick = { onRemoveStaffRole(rec) },
                                    modifier = Modifier.size(32.dp).testTag("remove_staff_role_${rec.id}"),
                                    enabled = !isBusy,
                                ) {
                                    Icon(painterResource(R.drawable.ic_delete), contentDescription = strings.delete, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Login with the game-database account; calls [onSignedIn] with the username on success.
 * Optionally also offers Google Sign-In for cloud sync.
 * That sign-in verifies no game account, so it calls [onSignedIn] with "".
 */
@Composable
fun GameDbAccountLoginSection(
    isFirebaseAuthenticated: Boolean,
    showOptionalCloudSync: Boolean = true,
    modifier: Modifier = Modifier,
    onSignedIn: (username: String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val strings = LocalLauncherStrings.current
    // The CredentialManager is created again only when the context changes, and it is passed to
    // the Google sign-in helper.
    val credentialManager = remember(context) { CredentialManager.create(context) }

    // These four values are kept as MutableState holders, not just delegates, because the holders
    // themselves go to signInToGameDatabase. The function can then read and change them after the
    // click, outside this composable's scope.
    val dbUsernameState = remember { mutableStateOf("") }
    var dbUsername by dbUsernameState
    val dbPasswordState = remember { mutableStateOf("") }
    var dbPassword by dbPasswordState
    var showPassword by remember { mutableStateOf(false) }
    val isDbLoadingState = remember { mutableStateOf(false) }
    var isDbLoading by isDbLoadingState
    var isGoogleLoading by remember { mutableStateOf(false) }
    val authErrorState = remember { mutableStateOf<String?>(null) }
    var authError by authErrorState

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_shield),
            contentDescription = strings.dbLoginTitle,
            modifier = Modifier.size(40.dp),
            tint = BloodRed,
        )
        Text(
            text = strings.dbLoginTitle,
            color = BoneWhite,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = strings.dbLoginSubtitle,
            color = MutedRose,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )

        // The username is cut to 15 characters as it is typed.
        OutlinedTextField(
            value = dbUsername,
            onValueChange = { dbUsername = it.take(15) },
            modifier = Modifier.fillMaxWidth().testTag("game_db_username_input"),
            label = { Text(strings.usernameLabel) },
            singleLine = true,
        )
        // The password is cut to 72 characters. The trailing icon switches between masked and
        // plain text, and its tint shows which mode is on.
        OutlinedTextField(
            value = dbPassword,
            onValueChange = { dbPassword = it.take(72) },
            modifier = Modifier.fillMaxWidth().testTag("game_db_password_input"),
            label = { Text(strings.passwordLabel) },
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    Icon(
                        painter = painterResource(R.drawable.ic_visibility),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (showPassword) SurvivorGreen else MutedRose,
                    )
                }
            },
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
            ),
            singleLine = true,
        )

        // The error shared by both sign-in paths shows here, and each button clears it at the
        // start of a new attempt.
        authError?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The error is cleared and the loading flag is set before the coroutine starts, so the
        // next recomposition disables the button and shows the spinner. This function never sets
        // isDbLoading back to false; only the holder passed to signInToGameDatabase can. For the
        // button to be enabled, the trimmed username needs at least 2 characters and the untrimmed
        // password at least 4: "ab" with "1234" enables it, while "abc" with "123" does not.
        Button(
            onClick = {
                authError = null
                isDbLoading = true
                scope.launch {
                    signInToGameDatabase(context, strings, dbUsernameState, dbPasswordState, isDbLoadingState, onSignedIn, authErrorState)
                }
            },
            modifier = Modifier.fillMaxWidth().minimumInteractiveComponentSize().testTag("game_db_login_button"),
            enabled = !isDbLoading && dbUsername.trim().length >= 2 && dbPassword.length >= 4,
            colors = ButtonDefaults.buttonColors(containerColor = BloodRed),
        ) {
            if (isDbLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = BoneWhite,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(strings.dbLoginButton, fontWeight = FontWeight.Black)
            }
        }

        // The cloud-sync block can be hidden by the caller. When Firebase is already
        // authenticated, the button is replaced by a linked label.
        if (showOptionalCloudSync) {
            HorizontalDivider(color = BloodRed.copy(alpha = 0.2f))
            if (isFirebaseAuthenticated) {
                Text(
                    text = strings.cloudSyncLinked,
                    color = SurvivorGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                Text(
                    text = strings.cloudSyncTitle,
                    color = MutedRose,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Each of the three outcomes clears isGoogleLoading, and only onError sets a
                // message, so cancelling leaves no error on screen. On success, onSignedIn is
                // called without a game username, because this path signs in no game account. The
                // Google flag is separate from isDbLoading, so each button blocks only itself.
                OutlinedButton(
                    onClick = {
                        authError = null
                        isGoogleLoading = true
                        onGoogleSignInClicked(
                            context = context,
                            credentialManager = credentialManager,
                            scope = scope,
                            onSuccess = {
                                isGoogleLoading = false
                                onSignedIn("")
                            },
                            onError = { msg ->
                                isGoogleLoading = false
                                authError = msg
                            },
                            onCancelled = { isGoogleLoading = false },
                        )
                    },
                    modifier = Modifier.fillMaxWidth().minimumInteractiveComponentSize().testTag("google_sign_in_button"),
                    enabled = !isGoogleLoading,
                ) {
                    if (isGoogleLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text(strings.cloudSyncButton, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(2.dp))
    }
}
