/*
 * Builds two admin Compose cards: one that publishes, re-announces, loads into its form or
 * withdraws the launcher release, and one that sends broadcast notifications and lists earlier
 * ones. Each card keeps its form in remembered MutableState holders. Picking an APK runs
 * inspectPickedApkAndFill, which writes the detected version data back into those same holders.
 * Publishing, uploading, sending and deleting are all handed to CommunityViewModel, and the cards
 * pass it the form values plus a callback that clears the form. Several action buttons are
 * disabled while the caller's isBusy flag is set, and in the release card also while an APK is
 * being inspected.
 */
package com.example.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.data.ApkReleaseUploader
import com.example.data.PickedApkInfo
import com.example.model.BroadcastNotification
import com.example.model.LauncherRelease
import com.example.model.NotificationTopic
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber
import kotlinx.coroutines.launch

/**
 * Reads a picked APK and fills the release form from it. It takes the caller's state holders
 * rather than returning values, so the form updates directly. The caller must already have set
 * isInspectingApk to true, because this function only clears it.
 */
private suspend fun inspectPickedApkAndFill(
    appContext: Context,
    pickedUri: Uri,
    isInspectingApk: MutableState<Boolean>,
    pickedApk: MutableState<PickedApkInfo?>,
    versionCodeInput: MutableState<String>,
    versionNameInput: MutableState<String>,
    titleInput: MutableState<String>,
    onReportError: (String) -> Unit
) {
    val result = ApkReleaseUploader.inspectPickedApk(appContext, pickedUri)
    // The flag is cleared before the result is examined, so a failed read re-enables the pick and
    // publish buttons just as a successful one does.
    isInspectingApk.value = false
    result
        .onSuccess { info ->
            pickedApk.value = info
            // A detected code is copied only when it is above 1. For example, 42 becomes "42",
            // while 0, 1 or null leaves whatever the admin typed.
            info.detectedVersionCode?.takeIf { it > 1 }?.let { detected ->
                versionCodeInput.value = detected.toString()
            }
            info.detectedVersionName?.let { versionNameInput.value = it }
            // An existing title is kept. A blank title gets a fixed prefix plus the detected
            // version name, or the trimmed typed name when none was detected, cut to 120
            // characters to match the title field's own limit.
            if (titleInput.value.isBlank()) {
                val resolvedVersion = info.detectedVersionName ?: versionNameInput.value.trim()
                titleInput.value = "تحديث اللانشر $resolvedVersion".take(120)
            }
        }
        .onFailure { error ->
            onReportError(error.localizedMessage ?: "تعذر قراءة ملف APK المحدد.")
        }
}

/**
 * Launcher release: publish by https link, or pick an APK (its version read into the form), upload
 * it with progress and publish it; optionally also post to Updates. The current release can be
 * announced again, loaded into the form, or withdrawn.
 */
@Composable
fun AdminLauncherReleaseCard(vm: CommunityViewModel, release: LauncherRelease?, isBusy: Boolean, uploadProgress: Float?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isInspectingApk = remember { mutableStateOf(false) }
    val pickedApk = remember { mutableStateOf<PickedApkInfo?>(null) }
    val versionCode = remember { mutableStateOf("") }
    val versionName = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val changelog = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val mandatory = remember { mutableStateOf(false) }
    val alsoPost = remember { mutableStateOf(true) }
    // GetContent passes null when the picker is dismissed, and in that case nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The flag is raised synchronously, before the coroutine starts, so the pick and
            // publish buttons are disabled on the next frame while inspection is still pending.
            isInspectingApk.value = true
            scope.launch {
                inspectPickedApkAndFill(context.applicationContext, uri, isInspectingApk, pickedApk, versionCode, versionName, title, vm::reportError)
            }
        }
    }
    // Clears every text field, the picked APK and the mandatory switch. The "also post" switch
    // keeps its value between releases.
    val reset = {
        pickedApk.value = null
        listOf(versionCode, versionName, title, changelog, url).forEach { it.value = "" }
        mandatory.value = false
    }
    TacticalSectionCard(WarningAmber) {
        AdminTitle(stringResource(R.string.admin_launcher_release_title))
        // The row and its three actions appear only when a release exists.
        release?.let { current ->
            AdminRow("v${current.versionName} (${current.versionCode}) • ${current.title}", current.downloadUrl.orEmpty(), Modifier.testTag("release_current")) {}
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = { vm.renotifyCurrentRelease(current) }, enabled = !isBusy, modifier = Modifier.testTag("release_renotify")) {
                    Icon(
                        painterResource(R.drawable.ic_notifications),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = WarningAmber,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = stringResource(R.string.admin_renotify_release_cta),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Copies the live release into the form. This action is not disabled by isBusy,
                // and it leaves any picked APK in place, so publishing would still take the upload
                // path.
                TextButton(onClick = {
                    versionCode.value = current.versionCode.toString()
                    versionName.value = current.versionName
                    title.value = current.title
                    changelog.value = current.changelog
                    url.value = current.downloadUrl.orEmpty()
                    mandatory.value = current.mandatory
                }, modifier = Modifier.testTag("release_edit")) {
                    Icon(
                        painterResource(R.drawable.ic_edit),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "تعديل الحالي",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                TextButton(onClick = vm::deleteLauncherRelease, enabled = !isBusy, modifier = Modifier.testTag("release_delete")) {
                    Icon(
                        painterResource(R.drawable.ic_delete),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "حذف التحديث",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // The MIME filter limits the picker to Android package archives. Picking is blocked while
        // another inspection runs.
        OutlinedButton(
            onClick = { picker.launch("application/vnd.android.package-archive") },
            enabled = !isBusy && !isInspectingApk.value,
            modifier = Modifier.testTag("release_pick_apk"),
        ) { Text(stringResource(R.string.admin_pick_apk_cta)) }
        // Clearing the APK here sets the holder to null, which brings back the URL field and
        // switches the publish button to the link path.
        pickedApk.value?.let { apk ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets a long file name shrink so the close button keeps its space.
                Text("${apk.displayName} • ${ApkReleaseUploader.formatFileSize(apk.sizeBytes)}", color = SurvivorGreen, modifier = Modifier.weight(1f).testTag("release_picked_apk"))
                IconButton(onClick = { pickedApk.value = null }, modifier = Modifier.testTag("release_clear_apk")) {
                    // This close icon has no text beside it, so "Remove selected APK" is the only
                    // label screen readers get.
                    Icon(
                        painterResource(R.drawable.ic_close),
                        contentDescription = "Remove selected APK",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Input is reduced to digits and capped at 6 characters. For example, "12a3" becomes
        // "123".
        OutlinedTextField(
            value = versionCode.value,
            onValueChange = { versionCode.value = it.filter(Char::isDigit).take(6) },
            label = { Text("رقم الإصدار") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth().testTag("release_version_code"),
        )
        OutlinedTextField(versionName.value, { versionName.value = it.take(32) }, Modifier.fillMaxWidth().testTag("release_version_name"), label = { Text("اسم الإصدار (v1.2)") }, singleLine = true)
        OutlinedTextField(title.value, { title.value = it.take(120) }, Modifier.fillMaxWidth().testTag("release_title"), label = { Text("عنوان التحديث") })
        OutlinedTextField(changelog.value, { changelog.value = it.take(2000) }, Modifier.fillMaxWidth().testTag("release_changelog"), label = { Text("ما الجديد في هذا التحديث؟") }, minLines = 2)
        // The link field is hidden while an APK is picked, but its typed value is kept in url.
        if (pickedApk.value == null) {
            val badUrl = url.value.isNotBlank() && !url.value.trim().startsWith("https://")
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it.take(1000) },
                modifier = Modifier.fillMaxWidth().testTag("release_url"),
                label = {
                    Text(
                        "أو الصق رابط تحميل APK مباشر (https://…)"
                    )
                },
                isError = badUrl,
                supportingText = if (badUrl) {
                    {
                        Text(
                            text = "يجب أن يبدأ الرابط بـ https://",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                } else null,
                singleLine = true,
            )
        }
        AdminSwitch("تحديث إجباري", mandatory.value, "release_mandatory") { mandatory.value = it }
        AdminSwitch(stringResource(R.string.admin_post_update_also), alsoPost.value, "release_also_post") { alsoPost.value = it }
        // The bar appears only while the view model reports progress, and its value is passed
        // through the lambda form that Material3 expects.
        uploadProgress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().testTag("release_upload_progress")) }
        val apk = pickedApk.value
        // A blank or unparsable code becomes 0 before it is passed on.
        val code = versionCode.value.toIntOrNull() ?: 0
        Button(
            onClick = {
                if (apk != null) {
                    // The upload path also receives the Context, and its completion lambda calls
                    // reset.
                    vm.uploadAndPublishLauncherApk(context, apk, code, versionName.value, title.value, changelog.value, mandatory.value, alsoPost.value) { reset() }
                } else {
                    // A blank link is sent as null, and the two other nullable arguments are
                    // always null on this path.
                    vm.publishLauncherRelease(code, versionName.value, title.value, changelog.value, url.value.ifBlank { null }, null, null, mandatory.value, alsoPost.value, reset)
                }
            },
            enabled = !isBusy && !isInspectingApk.value,
            modifier = Modifier.fillMaxWidth().testTag("release_publish"),
        ) {
            // The label follows the same apk check as onClick, so it always names the path that
            // will run.
            Text(stringResource(if (apk != null) R.string.admin_upload_publish_cta else R.string.admin_launcher_release_cta))
        }
    }
}

/** Broadcast notification to every user, and the history of sent ones with delete. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminBroadcastCard(vm: CommunityViewModel, broadcasts: List<BroadcastNotification>, isBusy: Boolean) {
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    // Topic selection defaults to UPDATE, and exactly one topic is selected at a time.
    val topic = remember { mutableStateOf(NotificationTopic.UPDATE) }
    TacticalSectionCard(SurvivorGreen) {
        AdminTitle(stringResource(R.string.admin_broadcast_title))
        // The title is capped at 100 characters and the body at 400 as the admin types.
        OutlinedTextField(title.value, { title.value = it.take(100) }, Modifier.fillMaxWidth().testTag("broadcast_title"), label = { Text("عنوان الإشعار") }, singleLine = true)
        OutlinedTextField(body.value, { body.value = it.take(400) }, Modifier.fillMaxWidth().testTag("broadcast_body"), label = { Text("نص الإشعار") }, minLines = 2)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // There is one chip for each enum entry. Each chip's test tag is built from the
            // entry's raw value.
            NotificationTopic.entries.forEach { t ->
                FilterChip(selected = topic.value == t, onClick = { topic.value = t }, label = { Text(t.labelAr) }, modifier = Modifier.testTag("broadcast_topic_${t.raw}"))
            }
        }
        Button(
            onClick = {
                vm.sendBroadcastNotification(title.value, body.value, topic.value) {
                    title.value = ""
                    body.value = ""
                }
            },
            enabled = !isBusy,
            modifier = Modifier.fillMaxWidth().testTag("broadcast_send"),
        ) {
            Icon(
                painterResource(R.drawable.ic_notifications),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = stringResource(R.string.admin_broadcast_cta)
            )
        }
        // Each stored raw topic string is mapped back to its label through fromRaw.
        broadcasts.forEach { b ->
            AdminRow("${NotificationTopic.fromRaw(b.topic).labelAr} • ${b.title}", b.body) {
                // Deletion targets the broadcast id and is not disabled by isBusy.
                IconButton(onClick = { vm.deleteBroadcastNotification(b.id) }, modifier = Modifier.testTag("broadcast_delete_${b.id}")) {
                    Icon(
                        painterResource(R.drawable.ic_delete),
                        contentDescription = "Delete notification",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
