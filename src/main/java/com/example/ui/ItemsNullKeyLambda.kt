package com.example.ui

import kotlin.jvm.internal.Lambda

// Default content type for list items: none.
object ItemsNullKeyLambda : Lambda<Void?>(1), (Any?) -> Void? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(it: Any?): Void? {
        return null
    }
}
