package com.example.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature names java.util.List because a Kotlin List erases to that type on the JVM.
 */
class CreatePollRef(receiver: Any) : FunctionReferenceImpl(3, receiver, ExtendedHubViewModel::class.java, "createPoll", "createPoll(Ljava/lang/String;Ljava/util/List;Lkotlin/jvm/functions/Function0;)V", 0), Function3<String, List<String>, Function0<Unit>, Unit> {
    override fun invoke(p0: String, p1: List<String>, p2: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).createPoll(p0, p1, p2)
    }
}
