/*
 * Forwards a PromoCode to deletePromoCode on the receiver, cast to ExtendedHubViewModel per call.
 */
package com.example.ui

import com.example.model.PromoCode

class DeletePromoCodeRef(private val receiver: Any) : (PromoCode) -> Unit {
    override fun invoke(p0: PromoCode) {
        (receiver as ExtendedHubViewModel).deletePromoCode(p0)
    }
}
