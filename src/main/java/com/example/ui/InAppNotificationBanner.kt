/*
 * Banner title and body, optionally carrying a target HubTab and an update-dialog flag.
 */
package com.example.ui

data class InAppNotificationBanner(
    val title: String,
    val body: String,
    val targetTab: HubTab? = null,
    val opensUpdateDialog: Boolean = false
)
