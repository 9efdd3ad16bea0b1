package com.example.ui

/**
 * Bound reference to createPromoCode; the two Int parameters keep their order (XP, then max uses).
 */
class CreatePromoCodeRef(
    private val receiver: Any
) : (String, String, Int, Int, () -> Unit) -> Unit {
    override fun invoke(p0: String, p1: String, p2: Int, p3: Int, p4: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).createPromoCode(p0, p1, p2, p3, p4)
    }
}
