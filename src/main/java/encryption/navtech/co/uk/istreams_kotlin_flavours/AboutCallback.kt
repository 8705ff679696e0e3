/*
 * Opens the about screen as a new activity whenever this no-argument callback is invoked.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent

internal class AboutCallback(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        val intent = Intent(activity, AboutActivity::class.java)
        activity.startActivity(intent)
    }

}
