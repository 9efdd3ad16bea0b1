/*
 * Lets a LauncherConfig be saved through a plain function value held by the UI.
 */
package com.example.ui

import com.example.model.LauncherConfig

/**
 * Bound reference to saveConfig.
 */
class SaveLauncherConfigRef(private val receiver: Any) : (LauncherConfig) -> Unit {
    /**
     * The cast runs on each call, so a wrong receiver fails only when invoked.
     */
    override fun invoke(p0: LauncherConfig) {
        (receiver as ExtendedHubViewModel).saveConfig(p0)
    }
}
