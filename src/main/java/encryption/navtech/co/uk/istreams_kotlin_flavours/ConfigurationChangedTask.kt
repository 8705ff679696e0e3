package encryption.navtech.co.uk.istreams_kotlin_flavours

internal class ConfigurationChangedTask(private val activity: MainActivity) {

    /**
     * Set tool mode is checked first, so if both flags are true only the set tool is redrawn. With
     * neither flag set, nothing happens.
     */
    fun run() {
        //When in set tool mode, this piece of code is executed each time a configuration change
        //occurs e.g. rotate screen clockwise or anticlockwise.
        if (activity.isInSetToolMode) {
            //Set isInSetToolMode to false so that setShow() redraws the set tool for the new
            //orientation.
            activity.isInSetToolMode = false
            activity.setShow()

            //Re-plot previous plots.
            activity.updateCompassView()
        } else if (activity.isInCtsToolMode) {
            //When in cts tool mode, set isInCtsToolMode to false so that ctsShow() redraws the
            //cts tool for the new orientation.
            activity.isInCtsToolMode = false
            activity.ctsShow()

            //Re-plot previous plots.
            activity.updateCompassView()
        }
    }

}
