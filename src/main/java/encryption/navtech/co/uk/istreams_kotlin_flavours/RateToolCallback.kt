/*
 * Menu callback; the Rate tool entry opens the activity's interpolator.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

internal class RateToolCallback(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showInterpolator()
    }

}
