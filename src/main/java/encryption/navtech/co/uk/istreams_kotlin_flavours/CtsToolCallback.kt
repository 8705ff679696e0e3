/*
 * Toggles the cts tool on the compass view. Any shown set tool is hidden first, then cts is shown
 * or hidden if purchased; otherwise a video starts instead.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent

internal class CtsToolCallback(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        //If set tool is displayed, hide it.
        if (activity.findViewById<CompassView>(R.id.compassView).isSetTool) {
            activity.setHide()
        }

        // Purchase state is looked up under the cts tool's preference name.
        if (Utils.decToolIsPurchased(activity, Utils.ctsToolPrefName)) {
            if (!activity.findViewById<CompassView>(R.id.compassView).isCtsTool) {
                // Showing is followed by a redraw, so earlier plots reappear with the tool.
                activity.ctsShow()

                //Re-plot previous plots.
                activity.updateCompassView()
            } else {
                //Hide cts tool.
                activity.ctsHide()
            }
        } else {
            val intent = Intent(activity, VideoActivity::class.java)
            // Passes the raw video resource id as an Int extra under the key PAYLOAD.
            intent.putExtra("PAYLOAD", R.raw.cts_android)
            activity.startActivity(intent)
        }
    }

}
