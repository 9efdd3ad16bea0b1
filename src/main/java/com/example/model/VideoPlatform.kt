package com.example.model

/**
 * Platform hosting a community video, stored by its raw value in community_videos.platform.
 */
enum class VideoPlatform(val raw: String) {
    YOUTUBE("youtube"),
}
