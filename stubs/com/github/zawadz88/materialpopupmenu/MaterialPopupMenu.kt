// Stand-in for the material-popup-menu library, which no registry reached here serves: only the
// builder members that the app calls. It shows a real popup at an anchor view listing the items
// (tinted icon and coloured label; custom items inflated from their layout and bound through
// viewBoundCallback); a tap closes the popup and runs the item's callback.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

class MaterialPopupMenuBuilder {
    private val sections = mutableListOf<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections.add(SectionHolder().apply(init))
    }

    fun build() = MaterialPopupMenu(sections.flatMap { it.items })

    sealed class AbstractItemHolder {
        var callback: () -> Unit = {}
    }

    class ItemHolder : AbstractItemHolder() {
        var label: String? = null
        var labelColor = 0
        var icon = 0
        var iconColor = 0
    }

    class CustomItemHolder : AbstractItemHolder() {
        var layoutResId = 0
        var viewBoundCallback: (View) -> Unit = {}
    }

    class SectionHolder {
        internal val items = mutableListOf<AbstractItemHolder>()

        fun item(init: ItemHolder.() -> Unit) {
            items.add(ItemHolder().apply(init))
        }

        fun customItem(init: CustomItemHolder.() -> Unit) {
            items.add(CustomItemHolder().apply(init))
        }
    }
}

class MaterialPopupMenu internal constructor(private val items: List<MaterialPopupMenuBuilder.AbstractItemHolder>) {

    fun show(context: Context, anchor: View) {
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        list.setBackgroundColor(0xFFFFFFFF.toInt())
        val popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        for (item in items) {
            val row = when (item) {
                is MaterialPopupMenuBuilder.ItemHolder -> TextView(context).apply {
                    text = item.label
                    setTextColor(item.labelColor)
                    val icon = context.getDrawable(item.icon)!!.mutate()
                    icon.setTint(item.iconColor)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                    compoundDrawablePadding = padding
                    setPadding(padding, padding, padding, padding)
                }
                is MaterialPopupMenuBuilder.CustomItemHolder ->
                    LayoutInflater.from(context).inflate(item.layoutResId, list, false).also(item.viewBoundCallback)
            }
            row.setOnClickListener {
                popup.dismiss()
                item.callback()
            }
            list.addView(row)
        }
        popup.showAsDropDown(anchor)
    }
}
