package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent

internal class SetToolCallback(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        //If cts tool is displayed, hide it.
        if (activity.findViewById<CompassView>(R.id.compassView).isCtsTool) {
            activity.ctsHide()
        }

        // The cts tool has already been hidden here, even when the set tool is unpurchased and
        // only its video plays.
        if (Utils.decToolIsPurchased(activity, Utils.setToolPrefName)) {
            if (!activity.findViewById<CompassView>(R.id.compassView).isSetTool) {
                //Enter set tool mode
                activity.setShow()

                //Re-plot previous plots.
                activity.updateCompassView()
            } else {
                //Exit set tool mode.
                activity.setHide()
            }
        } else {
            // Not purchased: VideoActivity gets the set tool video as a raw resource id under
            // "PAYLOAD".
            val intent = Intent(activity, VideoActivity::class.java)
            intent.putExtra("PAYLOAD", R.raw.set_tool)
            activity.startActivity(intent)
        }
    }

}
