package com.example.ui

import com.example.model.LauncherConfig
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to saveConfig. The name, signature and arity 1 must keep matching that method.
 */
class SaveLauncherConfigRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "saveConfig", "saveConfig(Lcom/example/model/LauncherConfig;)V", 0), Function1<LauncherConfig, Unit> {
    override fun invoke(p0: LauncherConfig) {
        (receiver as ExtendedHubViewModel).saveConfig(p0)
    }
}
