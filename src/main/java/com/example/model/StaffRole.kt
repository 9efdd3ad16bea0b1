package com.example.model

import java.util.Locale

/**
 * Example: " Ann B." becomes "ann_b_". The output never exceeds 64 characters.
 */
fun normalizeUsernameKey(username: String): String =
    username.trim()
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9_\\-]"), "_")
        .take(64)
