/*
 * Fills the Settings popup menu item with a black label, a dark settings icon tinted with a colour
 * resource, and a callback that shows settings.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

internal class SettingsItem(private val activity: MainActivity) : (MaterialPopupMenuBuilder.ItemHolder) -> Unit {

    override fun invoke(item: MaterialPopupMenuBuilder.ItemHolder) {
        item.label = "Settings"
        item.labelColor = Color.BLACK
        item.icon = R.mipmap.settings_icon_dark
        // The tint is resolved against the activity's context each time the item is built.
        item.iconColor = ContextCompat.getColor(activity, R.color.material_on_surface_emphasis_medium)
        item.callback = SettingsCallback(activity)
    }

}
