/*
 * Menu callback that asks the activity to show its info screen.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

internal class InfoCallback(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showInfo()
    }

}
