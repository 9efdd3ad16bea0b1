package com.example.ui

/**
 * Takes the warning id String, the one parameter of deleteWarning.
 */
class DeleteWarningRef(private val receiver: Any) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as ExtendedHubViewModel).deleteWarning(p0)
    }
}
