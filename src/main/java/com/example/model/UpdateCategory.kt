package com.example.model

/**
 * Category of a game update post, stored by its raw value in game_updates.category.
 */
enum class UpdateCategory(val raw: String) {
    PATCH("patch"),
}
