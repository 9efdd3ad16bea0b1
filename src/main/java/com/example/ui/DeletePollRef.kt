package com.example.ui

import com.example.model.CommunityPoll
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is held as Any, so a receiver of the wrong type fails only when invoke runs.
 */
class DeletePollRef(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "deletePoll", "deletePoll(Lcom/example/model/CommunityPoll;)V", 0), Function1<CommunityPoll, Unit> {
    override fun invoke(p0: CommunityPoll) {
        (receiver as ExtendedHubViewModel).deletePoll(p0)
    }
}
