package encryption.navtech.co.uk.istreams_kotlin_flavours

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

/**
 * The call order here is the order the entries appear in the popup.
 */
class PopupMenuSection(private val activity: MainActivity): (MaterialPopupMenuBuilder.SectionHolder) -> Unit {
    override fun invoke(sectionHolder: MaterialPopupMenuBuilder.SectionHolder) {
        sectionHolder.item(PopupMenuItem1(activity))
        sectionHolder.item(PopupMenuItem2(activity))
        sectionHolder.item(PopupMenuItem3(activity))
        sectionHolder.item(PopupMenuItem4(activity))
        // Entries 5 and 6 go through customItem, so they supply their own layout instead of label
        // and icon fields.
        sectionHolder.customItem(PopupMenuItem5(activity))
        sectionHolder.customItem(PopupMenuItem6(activity))
        sectionHolder.item(PopupMenuItem7(activity))
    }
}
