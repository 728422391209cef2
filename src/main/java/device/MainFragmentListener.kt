/*
 * Both requests take no arguments and return nothing; the host decides how each is carried out.
 */
package device

/**
 * Billing actions that the screens ask of the host activity.
 */
interface MainFragmentListener {
    fun restorePurchases()

    fun restoreProPurchases()
}
