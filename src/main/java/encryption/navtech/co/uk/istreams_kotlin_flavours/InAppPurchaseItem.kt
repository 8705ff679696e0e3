/*
 * Fills the in-app purchase popup menu item with a black label, a cart icon tinted with a colour
 * resource, and a callback that opens the purchases screen.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

internal class InAppPurchaseItem(private val activity: MainActivity) : (MaterialPopupMenuBuilder.ItemHolder) -> Unit {

    override fun invoke(item: MaterialPopupMenuBuilder.ItemHolder) {
        item.label = "InApp Purchase"
        item.labelColor = Color.BLACK
        item.icon = R.mipmap.shopping_cart
        // ContextCompat resolves the colour resource to an ARGB int used as the icon tint.
        item.iconColor = ContextCompat.getColor(activity, R.color.material_on_surface_emphasis_medium)
        item.callback = InAppPurchaseCallback(activity)
    }

}
