/*
 * Maps a list index to a key by passing the item at that index to key.
 */
package com.example.ui

import kotlin.jvm.internal.Lambda

class ItemsKeyLambda(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
