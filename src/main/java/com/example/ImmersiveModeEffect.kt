/*
 * Each invocation applies the immersive flag from the current UI state to the activity window,
 * hiding or showing its system bars.
 */
package com.example

import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class ImmersiveModeEffect(
    private val activity: MainActivity,
    private val uiState: State<*>
) {
    operator fun invoke() {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Set on every run, so that while the bars are hidden a swipe shows them only temporarily
        // instead of restoring them.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        
        val currentUiState = activity.currentUiState(uiState)
        if (currentUiState.isImmersiveMode) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
