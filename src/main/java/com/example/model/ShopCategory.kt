package com.example.model

/**
 * Category of a shop item, stored by its raw value in shop_items.category.
 */
enum class ShopCategory(val raw: String) {
    COINS("coins"),
}
