/*
 * Lets the UI toggle a PromoCode through a plain function value instead of the view model.
 */
package com.example.ui

import com.example.model.PromoCode

/**
 * Bound reference to togglePromoCode.
 */
class TogglePromoCodeRef(private val receiver: Any) : (PromoCode) -> Unit {
    /**
     * The receiver cast happens here on every call, not when the object is built.
     */
    override fun invoke(p0: PromoCode) {
        (receiver as ExtendedHubViewModel).togglePromoCode(p0)
    }
}
