/*
 * Menu callback that asks the activity to open its settings screen.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

internal class SettingsCallback(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.showSettings()
    }

}
