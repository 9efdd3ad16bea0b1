package com.example.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * In the signature string, "II" is the two Int parameters, in the same order as p2 and p3.
 */
class CreatePromoCodeRef(
    receiver: Any
) : FunctionReferenceImpl(5, receiver, ExtendedHubViewModel::class.java, "createPromoCode", "createPromoCode(Ljava/lang/String;Ljava/lang/String;IILkotlin/jvm/functions/Function0;)V", 0), Function5<String, String, Int, Int, Function0<Unit>, Unit> {
    override fun invoke(p0: String, p1: String, p2: Int, p3: Int, p4: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).createPromoCode(p0, p1, p2, p3, p4)
    }
}
