package com.example

import androidx.compose.runtime.Composable

/**
 * Being an object, this lambda is created once and reused everywhere.
 */
object `ComposableSingletons$MainActivityKt` {
    // Shared empty composable content
    internal val lambda946415615: @Composable () -> Unit = {  }
}
