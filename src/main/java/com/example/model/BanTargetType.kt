package com.example.model

/**
 * What a moderation ban's targetKey names: a lowercased game username or device id.
 */
enum class BanTargetType(val raw: String) {
    USERNAME("username"),
    DEVICE("device"),
}
