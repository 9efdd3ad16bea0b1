/*
 * Passes a URL string to MainActivity.openSafeUpdateUrl rather than to the view model.
 */
package com.example

class OpenSafeUpdateUrlAction(
    private val activity: MainActivity
) : (String) -> Unit {

    override fun invoke(url: String) {
        activity.openSafeUpdateUrl(url)
    }
}
