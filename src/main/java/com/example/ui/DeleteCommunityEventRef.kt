package com.example.ui

import com.example.model.CommunityEvent
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver must be an ExtendedHubViewModel, or invoke throws ClassCastException when it is
 * called.
 */
class DeleteCommunityEventRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "deleteEvent", "deleteEvent(Lcom/example/model/CommunityEvent;)V", 0), Function1<CommunityEvent, Unit> {
    override fun invoke(p0: CommunityEvent) {
        (receiver as ExtendedHubViewModel).deleteEvent(p0)
    }
}
