package com.example.ui

import com.example.model.PromoCode
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to togglePromoCode. Equality and reflection on this reference use this name and
 * signature.
 */
class TogglePromoCodeRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "togglePromoCode", "togglePromoCode(Lcom/example/model/PromoCode;)V", 0), Function1<PromoCode, Unit> {
    override fun invoke(p0: PromoCode) {
        (receiver as ExtendedHubViewModel).togglePromoCode(p0)
    }
}
