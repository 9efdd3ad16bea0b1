/*
 * Forwards a CommunityPoll to togglePollOpen on the receiver, which is cast per call.
 */
package com.example.ui

import com.example.model.CommunityPoll

class TogglePollOpenRef(private val receiver: Any) : (CommunityPoll) -> Unit {
    override fun invoke(p0: CommunityPoll) {
        (receiver as ExtendedHubViewModel).togglePollOpen(p0)
    }
}
