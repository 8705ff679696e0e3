/*
 * When the menu row is bound, shows its tick if the compass view's set tool is on; otherwise sets
 * it INVISIBLE, which keeps its space.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.view.View
import android.widget.ImageView

internal class SetToolViewBound(private val activity: MainActivity) : (View) -> Unit {

    override fun invoke(view: View) {
        val tickImgView = view.findViewById<ImageView>(R.id.tick_in_menu)
        if (activity.findViewById<CompassView>(R.id.compassView).isSetTool) tickImgView.visibility = View.VISIBLE else tickImgView.visibility = View.INVISIBLE
    }

}
