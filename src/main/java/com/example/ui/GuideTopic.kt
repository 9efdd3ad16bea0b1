/*
 * Immutable guide entry pairing an id with its title and body text.
 */
package com.example.ui

data class GuideTopic(val id: String, val title: String, val body: String)
