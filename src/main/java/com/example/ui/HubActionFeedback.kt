/*
 * Outcome message for a hub action; isError defaults to false, meaning success.
 */
package com.example.ui

data class HubActionFeedback(val message: String, val isError: Boolean = false)
