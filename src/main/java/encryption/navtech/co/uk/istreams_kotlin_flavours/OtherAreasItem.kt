/*
 * Fills in the popup menu's "Other areas" entry for MaterialPopupMenuBuilder's item builder. It
 * sets a black label and the more-apps icon tinted in the medium-emphasis colour. A tap runs
 * AboutCallback, built with the same MainActivity.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

/**
 * Builds the last popup entry; a tap runs AboutCallback, which gets the same activity.
 */
class OtherAreasItem(private val activity: MainActivity): (MaterialPopupMenuBuilder.ItemHolder) -> Unit {
    override fun invoke(itemHolder: MaterialPopupMenuBuilder.ItemHolder) {
        itemHolder.label = "Other areas"
        itemHolder.labelColor = Color.BLACK
        itemHolder.icon = R.mipmap.menu_moreapps
        itemHolder.iconColor = ContextCompat.getColor(activity, R.color.material_on_surface_emphasis_medium)
        itemHolder.callback = AboutCallback(activity)
    }
}
