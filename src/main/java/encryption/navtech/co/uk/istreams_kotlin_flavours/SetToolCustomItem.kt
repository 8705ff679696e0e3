/*
 * Sets up a checkable popup menu row for the set tool: its layout, a binder that sets its tick,
 * and the toggle callback run on tap.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

internal class SetToolCustomItem(private val activity: MainActivity) : (MaterialPopupMenuBuilder.CustomItemHolder) -> Unit {

    override fun invoke(customItem: MaterialPopupMenuBuilder.CustomItemHolder) {
        customItem.layoutResId = R.layout.view_custom_item_checkable
        customItem.viewBoundCallback = SetToolViewBound(activity)
        customItem.callback = SetToolCallback(activity)
    }

}
