/*
 * Feeds a ListView with rows that pair the image resource and the text at the same index. The
 * count comes from imageIdList, so urlList must be at least as long. Each item is its text, and
 * each id is its position.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

class CustomAdapter(private val context: Activity, private val imageIdList: IntArray, private val urlList: Array<String>): BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A fresh row is inflated on every call; convertView is never reused.
        val view = context.layoutInflater.inflate(R.layout.listview_item, null)

        view.findViewById<ImageView>(R.id.image_item).setImageResource(imageIdList[position])
        view.findViewById<TextView>(R.id.text_item).text = urlList[position]

        return view
    }

    override fun getItem(position: Int): String {
        return urlList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return imageIdList.size
    }
}
