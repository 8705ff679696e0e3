/*
 * Sets up a checkable popup menu row for the cts tool: its layout, a binder that sets its tick,
 * and the toggle callback run on tap.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

internal class CtsToolCustomItem(private val activity: MainActivity) : (MaterialPopupMenuBuilder.CustomItemHolder) -> Unit {

    override fun invoke(customItem: MaterialPopupMenuBuilder.CustomItemHolder) {
        customItem.layoutResId = R.layout.menu_cts_checkable
        customItem.viewBoundCallback = CtsToolViewBound(activity)
        customItem.callback = CtsToolCallback(activity)
    }

}
