/*
 * Fills one popup-menu section for MainActivity, each entry built with the activity; invoke adds
 * them in the order listed, so that order is the menu's order, and the two customItem calls supply
 * their own item layouts.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

class PopupMenuSection(private val activity: MainActivity): (MaterialPopupMenuBuilder.SectionHolder) -> Unit {
    override fun invoke(sectionHolder: MaterialPopupMenuBuilder.SectionHolder) {
        sectionHolder.item(InfoItem(activity))
        sectionHolder.item(SettingsItem(activity))
        sectionHolder.item(InAppPurchaseItem(activity))
        sectionHolder.item(RateToolItem(activity))
        sectionHolder.customItem(SetToolCustomItem(activity))
        sectionHolder.customItem(CtsToolCustomItem(activity))
        sectionHolder.item(OtherAreasItem(activity))
    }
}
