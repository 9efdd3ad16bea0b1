/*
 * Gives each list index the content type of the item there, computed by the contentType function.
 */
package com.example.ui

import kotlin.jvm.internal.Lambda

class ItemsContentTypeLambda(
    val contentType: (Any?) -> Any,
    val items: List<Any?>
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any {
        // items[index] throws when index is outside 0 until items.size.
        return contentType(items[index])
    }
}
