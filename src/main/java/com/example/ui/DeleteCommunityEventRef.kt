/*
 * Forwards a CommunityEvent to deleteEvent; the receiver is cast to ExtendedHubViewModel on every
 * call.
 */
package com.example.ui

import com.example.model.CommunityEvent

class DeleteCommunityEventRef(private val receiver: Any) : (CommunityEvent) -> Unit {
    override fun invoke(p0: CommunityEvent) {
        (receiver as ExtendedHubViewModel).deleteEvent(p0)
    }
}
