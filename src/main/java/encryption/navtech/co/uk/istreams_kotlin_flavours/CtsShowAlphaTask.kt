/*
 * Sets the activity's seek bar to alpha 0.4, leaving it partly transparent.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.widget.SeekBar

internal class CtsShowAlphaTask(private val activity: MainActivity) {

    fun run() {
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        seekBar.alpha = 0.4f
    }

}
