/*
 * WebView JavaScript dialog text plus the JsResult awaiting confirm() or cancel().
 */
package com.example.ui

import android.webkit.JsResult

data class JsDialogState(
    val message: String,
    val isConfirm: Boolean,
    val result: JsResult
)
