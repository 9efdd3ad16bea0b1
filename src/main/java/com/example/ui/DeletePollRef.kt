/*
 * Hands a CommunityPoll to deletePoll, and throws ClassCastException if the receiver is another
 * type.
 */
package com.example.ui

import com.example.model.CommunityPoll

class DeletePollRef(
    private val receiver: Any
) : (CommunityPoll) -> Unit {
    override fun invoke(p0: CommunityPoll) {
        (receiver as ExtendedHubViewModel).deletePoll(p0)
    }
}
