/*
 * Shows a purchase dialog for tide-data subscriptions and two tools, sized to the device when it
 * starts. A Billing object is created once the view exists and stored in the top-level billing
 * property. The receivers, the click handler and teardown all read that property afterwards. Local
 * broadcasts drive the updates: "SkuDetailsReady" fills the buy buttons with prices, and
 * "SubscriptionPurchased" refreshes the item labels. Clicks either start a purchase or run a
 * purchase-history check on a background coroutine.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
/**
 * Top-level rather than a member, so any code in this module can reach it; reading it before
 * onViewCreated assigns it throws UninitializedPropertyAccessException.
 */
lateinit var billing: Billing

class InAppPurchasesFragment : DialogFragment(), View.OnClickListener {

    private var param1: String? = null
    private var param2: String? = null
    private var listener: SettingsFragment.OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Layout is computed only in onStart, so the dialog is closed rather than left at its old
        // size after rotation.
        dismiss()
    }

    override fun onStart() {
        super.onStart()

        // The non-null assertions throw if the fragment has no activity or window at this point.
        val screenHeight = activity?.window?.decorView?.height!!
        val screenWidth = activity?.window?.decorView?.width!!

        val landscape = screenWidth > screenHeight

        var factor = 0.9
        // The factor is 0.5 only on a tablet with a side of 1600 pixels or more; otherwise it
        // stays 0.9.
        if (screenHeight >= 1600 || screenWidth >= 1600 ){
            factor = if(Utils.isTablet(requireContext())){ 0.5 } else { 0.9 }
        }

        if(!Utils.isTablet(requireContext())) {
            val displayMetrics = resources.displayMetrics
            val height = displayMetrics.heightPixels
            // On a phone in landscape the width is 1.2 times the display height, e.g. 1080 gives
            // 1296, and the height fills the screen.
            if (landscape) { dialog?.window?.setLayout((height * 1.2).toInt(), WindowManager.LayoutParams.MATCH_PARENT)
            } else { dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)}
        } else {
            val width = when (landscape) { true -> (WindowManager.LayoutParams.WRAP_CONTENT * 1.2).toInt()
                        // For a tablet in portrait 1200 pixels wide, the factor stays 0.9, giving
                        // 1080; any result below 480 is raised to 480.
                        false -> {(screenWidth * factor).toInt().coerceAtLeast(480) }
            }
            dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        // These receivers are registered on every start and are unregistered only in onDestroy.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            mMessageReceiverPricesFetched, IntentFilter("SkuDetailsReady")
        )

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(
            mMessageReceiverSubPurchased, IntentFilter("SubscriptionPurchased")
        )

        val header = requireView().findViewById<TextView>(R.id.headerText)
        val year = Calendar.getInstance().get(Calendar.YEAR)


        // The header shows the current calendar year with a space on each side.
        header.text = String.format(" %d tides access ", year)

    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_in_app_purchases, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateInAppItemsText()
        requireView().findViewById<Button>(R.id.buy1Month).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buy6Months).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buy1Year).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buySetTool).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buyCtsTool).setOnClickListener(this)

        requireView().findViewById<Button>(R.id.restoreButton).setOnClickListener(this)
        // This must run before any click or broadcast, since those paths all go through billing.
        billing = Billing(requireActivity(), view)
    }



    private val mMessageReceiverPricesFetched: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val intentMessage = intent.getStringExtra("message")
            // Any message other than "Fail", including a missing one, is treated as success.
            if (intentMessage != "Fail") {
                for (skuDetails in  billing.skuDetailsArrayList) {
                    val sku = skuDetails.sku
                    val price = skuDetails.price

                    // strip the fixed-length prefix, leaving the short product id
                    val shortSku = sku.drop(29)
                    // Products whose short id matches none of these five are ignored, and their
                    // buttons keep their layout text.
                    when(shortSku){
                        "1month.tidedata"-> {requireView().findViewById<Button>(R.id.buy1Month).text = price}
                        "6month.tidedata"-> {requireView().findViewById<Button>(R.id.buy6Months).text = price}
                        "1year.tidedata"-> {requireView().findViewById<Button>(R.id.buy1Year).text = price}
                        "set.tool"-> {requireView().findViewById<Button>(R.id.buySetTool).text = price}
                        "cts.tool"-> {requireView().findViewById<Button>(R.id.buyCtsTool).text = price}
                    }
                }
            }
        }
    }

    private val mMessageReceiverSubPurchased: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val intentMessage = intent.getStringExtra("message")
            if (intentMessage != "Fail") {

                updateInAppItemsText()

            }
        }
    }


    /**
     * The method may run again after each purchase broadcast, so it has to be safe to repeat.
     */
    fun updateInAppItemsText(){
        val daysRemaining = Utils.daysRemaininOnSubscription(requireContext())
        // The labels are changed only when the remaining-days count is zero or more.
        if(daysRemaining >= 0) {
            // Checking for "Add" stops the prefix from being added twice when this runs again.
            if(!requireView().findViewById<TextView>(R.id.buy1monthTextView).text.contains("Add")) {
                val b1mo = requireView().findViewById<TextView>(R.id.buy1monthTextView).text
                val b2mo = requireView().findViewById<TextView>(R.id.buy6monthsTextView).text
                val b1yr = requireView().findViewById<TextView>(R.id.buy1yearTextView).text
                requireView().findViewById<TextView>(R.id.buy1monthTextView).text = "Add $b1mo"
                requireView().findViewById<TextView>(R.id.buy6monthsTextView).text =
                    "Add $b2mo"
                requireView().findViewById<TextView>(R.id.buy1yearTextView).text = "Add $b1yr"
            }
        }

        // Each tool's row is hidden once its purchase flag is set, so it cannot be bought again.
        if(Utils.decToolIsPurchased(requireContext(), Utils.setToolPrefName)){
            requireView().findViewById<RelativeLayout>(R.id.menu_set_tool).visibility = View.GONE
        }
        if(Utils.decToolIsPurchased(requireContext(), Utils.ctsToolPrefName)){
            requireView().findViewById<RelativeLayout>(R.id.menu_cts_tool).visibility = View.GONE
        }




    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireActivity()
        ).unregisterReceiver(mMessageReceiverPricesFetched)

        LocalBroadcastManager.getInstance(requireActivity()
        ).unregisterReceiver(mMessageReceiverSubPurchased)

        // Closes the billing connection opened by the Billing created in onViewCreated.
        billing.billingClient.endConnection()
    }
    override fun onDetach() {
        super.onDetach()
        // Tells the listener, if one was set, that this dialog has gone, using the code 2.
        listener?.onFragmentInteraction(2)
    }

    fun setOnFragmentInteractionListener(listener: SettingsFragment.OnFragmentInteractionListener) {
        this.listener = listener
    }

    override fun onClick(v: View?) {
        // Every clickable view needs a numeric tag; a missing or non-numeric tag makes toInt throw
        // NumberFormatException.
        val tag = v?.tag.toString().toInt()
        if(tag == 9) {
            // Tag 9 is the restore action, which runs on the IO dispatcher and is not tied to this
            // fragment's lifecycle.
            GlobalScope.launch(Dispatchers.IO) {
                billing.checkExpiryDateAndPurchaseHistoryAgree()
            }
        }else{

            val productIds = listOf<String>(
                "1month.tidedata",
                "6month.tidedata",
                "1year.tidedata",
                "set.tool",
                "cts.tool"

            )
            // Any other tag indexes this list, so it must be 0 to 4; for example, 2 buys
            // "1year.tidedata".
            val productId = productIds[tag]
            billing.purchaseProduct(productId)
        }


    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            InAppPurchasesFragment().apply {
                // Storing the values in arguments keeps them across recreation; onCreate reads
                // them back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

}
