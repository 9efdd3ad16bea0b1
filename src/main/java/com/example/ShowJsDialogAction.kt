/*
 * Hands a JavaScript dialog request, with its message, a confirm flag and the JsResult to answer,
 * to LauncherViewModel.showJsDialog.
 */
package com.example

import android.webkit.JsResult
import com.example.ui.LauncherViewModel

class ShowJsDialogAction(
    private val viewModel: LauncherViewModel
) : (String, Boolean, JsResult) -> Unit {

    override fun invoke(message: String, isConfirm: Boolean, result: JsResult) {
        viewModel.showJsDialog(message, isConfirm, result)
    }
}
