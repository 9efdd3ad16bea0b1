package com.example.model

/**
 * One answer of a community poll: its position in CommunityPoll.options, which a vote stores as
 * optionIndex, and its text.
 */
data class PollOption(val index: Int, val text: String)
