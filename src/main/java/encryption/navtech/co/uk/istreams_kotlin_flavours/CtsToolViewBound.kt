/*
 * When the menu row is bound, shows its tick if the compass view's cts tool is on; otherwise sets
 * it INVISIBLE, which keeps its space.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.view.View
import android.widget.ImageView

internal class CtsToolViewBound(private val activity: MainActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        val tickImgView = view.findViewById<ImageView>(R.id.tick_in_cts_menu)
        if (activity.findViewById<CompassView>(R.id.compassView).isCtsTool) tickImgView.visibility = View.VISIBLE else tickImgView.visibility = View.INVISIBLE
    }

}
