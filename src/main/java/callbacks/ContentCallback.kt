/*
 * Carries no data: implementers learn only that the state changed, not its new value.
 */
package callbacks

/**
 * Told by the host activity when the purchase state has changed.
 */
interface ContentCallback {
    fun onBillingStateChanged()
}
