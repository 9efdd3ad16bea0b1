package com.example.ui

/**
 * Bound reference to createPoll; the options list reaches it as given.
 */
class CreatePollRef(private val receiver: Any) : (String, List<String>, () -> Unit) -> Unit {
    override fun invoke(p0: String, p1: List<String>, p2: Function0<Unit>) {
        (receiver as ExtendedHubViewModel).createPoll(p0, p1, p2)
    }
}
