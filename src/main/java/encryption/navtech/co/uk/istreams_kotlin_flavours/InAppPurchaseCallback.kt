/*
 * Menu callback that asks the activity to show in-app purchases.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

internal class InAppPurchaseCallback(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showInAppPurchases()
    }

}
