/*
 * Shows the other apps as a list of promo images and titles, and opens a Play Store page when a
 * row is tapped. The three lists are parallel, so index i in each describes the same app. The
 * running flavour's entry is removed from all three before the adapter is built. Because of that,
 * a ListView position maps directly to an index in npCodes inside the click handler.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    /**
     * Parallel to stringTitles and imageIdList; "dclog" is kept last so the click handler can
     * recognise it by position.
     */
    private var npCodes: ArrayList<String> = arrayListOf("np337", "np250", "np264", "np251", "np256", "np257",
            "np258", "np254", "np263", "np255", "np253", "np252", "np249", "np233", "np218", "np209", "dclog")

    private var stringTitles: ArrayList<String> = arrayListOf("iStreams - The Solent", "iStreams - The English Channel",
        "iStreams - The Channel Islands", "iStreams - The North Sea (S)", "iStreams - The Irish Sea", "iStreams - Portland",
        "iStreams - The Bristol Channel", "iStreams - The West Country", "iStreams - Lyme Bay", "iStreams - Lands End",
        "iStreams - The North Sea (E)", "iStreams - The North Sea (NW)", "iStreams - The Thames Estuary",
        "iStreams - Dover Strait", "iStreams - West Scotland", "iStreams - The Orkney Islands", "Dutchman's Log")

    private var imageIdList: ArrayList<Int> = arrayListOf(R.mipmap.np337_promo, R.mipmap.np250_promo, R.mipmap.np264_promo, R.mipmap.np251_promo, R.mipmap.np256_promo,
        R.mipmap.np257_promo, R.mipmap.np258_promo, R.mipmap.np254_promo, R.mipmap.np263_promo, R.mipmap.np255_promo, R.mipmap.np253_promo, R.mipmap.np252_promo,
        R.mipmap.np249_promo, R.mipmap.np233_promo, R.mipmap.np218_promo, R.mipmap.np209_promo, R.mipmap.dutchlog_promo)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_text_list)

        // get np code for current app (last item after '-' in version name)
        val thisFlavour = BuildConfig.VERSION_NAME.substringAfterLast("-")
        // remove it from the lists of other apps to display in the about window

        val index = npCodes.indexOf(thisFlavour)
        // The same index is removed from all three lists so they stay aligned. For example,
        // VERSION_NAME "…-np251" gives index 3, and the "North Sea (S)" title and np251 image are
        // dropped with it.
        npCodes.removeAt(index)
        stringTitles.removeAt(index)
        imageIdList.removeAt(index)

        val linearLayout = findViewById<LinearLayout>(R.id.linearLayout)
        // generate a ViewGroup on the fly
        val listView = ListView(this)
        // The adapter gets array copies made after the removals, so its positions match the
        // trimmed lists.
        listView.adapter = CustomAdapter(this, imageIdList.toIntArray(), stringTitles.toTypedArray())
        linearLayout.addView(listView)

        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            var storeUrl = "https://play.google.com/store/apps/details?id=encryption.navtech.co.uk.istreams_kotlin_flavours." + npCodes[position]

            // The last row is Dutchman's Log, which belongs to a different package from the np
            // flavours, so its URL replaces the one built from npCodes.
            if (position == stringTitles.size - 1)
                storeUrl = "https://play.google.com/store/apps/details?id=uk.co.navsoft.dutchlog"

            val goToMarket = Intent(Intent.ACTION_VIEW).setData(Uri.parse(storeUrl))
            // Restricts the view intent to the Play Store app package rather than letting any
            // browser handle the URL.
            goToMarket.setPackage("com.android.vending")
            startActivity(goToMarket)
        }
    }
}
