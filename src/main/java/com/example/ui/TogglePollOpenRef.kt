package com.example.ui

import com.example.model.CommunityPoll
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1. The poll passes straight through to togglePollOpen on the stored receiver.
 */
class TogglePollOpenRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "togglePollOpen", "togglePollOpen(Lcom/example/model/CommunityPoll;)V", 0), Function1<CommunityPoll, Unit> {
    override fun invoke(p0: CommunityPoll) {
        (receiver as ExtendedHubViewModel).togglePollOpen(p0)
    }
}
