package com.example.ui

import com.example.model.PromoCode
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is cast on every call, not at construction, so a wrong type fails late.
 */
class DeletePromoCodeRef(receiver: Any) : FunctionReferenceImpl(1, receiver, ExtendedHubViewModel::class.java, "deletePromoCode", "deletePromoCode(Lcom/example/model/PromoCode;)V", 0), Function1<PromoCode, Unit> {
    override fun invoke(p0: PromoCode) {
        (receiver as ExtendedHubViewModel).deletePromoCode(p0)
    }
}
