package com.example.ui

/**
 * One-shot commands from the view model to the game WebView, which carries each one out.
 */
enum class WebCommand {
    RELOAD,
    PLAY_ONLINE,
    PLAY_OFFLINE,
    OPEN_ADMIN_KEYGEN,
    RETURN_TO_LOGIN,
    KICK_TO_LOGIN,
    CLEAR_CACHE_AND_RELOAD
}
