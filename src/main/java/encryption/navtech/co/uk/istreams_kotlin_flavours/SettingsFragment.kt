/*
 * Shows settings as a dialog. onStart sizes the window from screen size and device type, and
 * onViewCreated fills the version and subscription labels and wires a two-button UTC/local toggle.
 * onClick then keeps the toggle images and the stored preference in step. The toggle buttons live
 * in the top-level segImgButtons list, which onClick reads, so onViewCreated must run first. Any
 * configuration change dismisses the dialog instead of resizing it, and the host context must
 * implement OnFragmentInteractionListener, which is sent 1 on detach.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import encryption.navtech.co.uk.common.MetaData
import java.util.Calendar

/**
 * Shared at file level. Index 0 is the UTC button and index 1 the local button, and onClick relies
 * on that order to pick the stored value.
 */
var segImgButtons : List<ImageButton>? = null

class SettingsFragment : DialogFragment(), View.OnClickListener {
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null

    override fun onStart() {
        super.onStart()

        // Display height from resources drives phone sizing; the decor view sizes below decide
        // orientation and tablet sizing.
        val heightLimit = resources.displayMetrics.heightPixels

        // The !! throws if the fragment has no activity or window at this point.
        val screenHeight = activity?.window?.decorView?.height!!
        val screenWidth = activity?.window?.decorView?.width!!

        val landscape = screenWidth > screenHeight

        // Tablets use 60% only when either side reaches 1600 px, and 90% otherwise. Example: a
        // 2560x1600 tablet gives 0.6, and a 1280x800 tablet gives 0.9.
        val dimProportion = if (screenHeight < 1600 && screenWidth < 1600) {
            0.9
        } else {
            if (Utils.isTablet(requireContext())) 0.6 else 0.9
        }

        if (!Utils.isTablet(requireContext())) {
            // Probably phone
            if (landscape) {
                // Example: a landscape phone with heightLimit 1080 gets width 1296 and full
                // height.
                val width = (1.2 * heightLimit).toInt()
                dialog?.window?.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT)
            } else {
                // Example: a portrait phone with heightLimit 2400 gets height 2000 and full width.
                val height = (heightLimit / 1.2).toInt()
                dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height)
            }
        } else {
            val width: Int
            val height: Int
            if (landscape) {
                // Example: a landscape tablet with screenHeight 1600 and proportion 0.6 gives 960,
                // then 1152. The floor of 480 (520 in portrait) keeps small screens from producing
                // a tiny dialog.
                width = (screenHeight * dimProportion).toInt().coerceAtLeast(480)
                height = (width * 1.2).toInt()
            } else {
                height = (screenWidth * dimProportion).toInt().coerceAtLeast(520)
                width = (height * 1.2).toInt()
            }
            dialog?.window?.setLayout(height, width)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissing rather than re-laying out means onStart's sizing never has to handle a
        // rotation while the dialog is shown.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values come from newInstance's bundle and stay null if the fragment was created
        // without arguments.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.versionLabel).text = "${BuildConfig.VERSION_NAME}_${BuildConfig.VERSION_CODE}"
        // Called here rather than in onCreate because updateUpsellLabel uses requireView, which
        // throws until the view exists.
        updateUpsellLabel()

        segImgButtons = listOf(
            view.findViewById(R.id.utc_time),
            view.findViewById(R.id.local_time),
        )

        // Both start deselected, then exactly one is selected below from the stored preference.
        segImgButtons!!.forEach {
            it.isSelected = false
            it.setOnClickListener(this)
        }

        // true means UTC. The selected button gets the white label image and the other gets the
        // teal one.
        val selectedTag = Utils.getIsUtcTime(requireContext())

        if (selectedTag) {
            segImgButtons!!.first().isSelected = true
            view.findViewById<ImageButton>(R.id.local_time).setImageResource(R.drawable.local_label_teal)
            view.findViewById<ImageButton>(R.id.utc_time).setImageResource(R.drawable.utc_label_white)
        } else {
            segImgButtons!![1].isSelected = true
            view.findViewById<ImageButton>(R.id.local_time).setImageResource(R.drawable.local_label_white)
            view.findViewById<ImageButton>(R.id.utc_time).setImageResource(R.drawable.utc_label_teal)
        }
    }

    override fun onClick(view: View) {
        when (view) {
            is ImageButton -> {
                // indexOf gives 0 for UTC, 1 for local, or -1 for an ImageButton not in the list.
                // With -1, both buttons are deselected, local time is stored (selected == 0 is
                // false) and the images are left unchanged.
                val selected = segImgButtons!!.indexOf(view)
                segImgButtons!!.forEachIndexed { index, imgButton ->
                    imgButton.isSelected = index == selected
                }
                Utils.setIsUtcTime(requireContext(), selected == 0)

                when (selected) {
                    0 -> {
                        requireView().findViewById<ImageButton>(R.id.local_time).setImageResource(R.drawable.local_label_teal)
                        requireView().findViewById<ImageButton>(R.id.utc_time).setImageResource(R.drawable.utc_label_white)
                    }
                    1 -> {
                        requireView().findViewById<ImageButton>(R.id.local_time).setImageResource(R.drawable.local_label_white)
                        requireView().findViewById<ImageButton>(R.id.utc_time).setImageResource(R.drawable.utc_label_teal)
                    }
                    else -> {}
                }
            }
            else -> {

            }
        }
    }

    private fun updateUpsellLabel() {
        val daysRemainingOnSub = Utils.daysRemaininOnSubscription(requireContext())
        val currentYearDatabaseName : String

        // Zero days still counts as subscribed. A negative count switches the label to a purchase
        // prompt for the current calendar year and the database name to the base one.
        if (daysRemainingOnSub >= 0) {
            requireView().findViewById<TextView>(R.id.subscription_label).text = String.format("%d days of tide data remaining", daysRemainingOnSub)
            currentYearDatabaseName = Utils.getCurrentYearDatabaseName(MetaData.seaArea.databasePrefix())
        } else {
            val calendar: Calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            requireView().findViewById<TextView>(R.id.subscription_label).text = String.format("\uD83D\uDED2 to enable %d tides", year)
            currentYearDatabaseName = Utils.getBaseDatabaseName(MetaData.seaArea.databasePrefix())
        }

        requireView().findViewById<TextView>(R.id.tideTableLabel).text = currentYearDatabaseName
        // Persists whichever name was chosen under Utils.currentDbNameAlias, so each opening of
        // the dialog rewrites this stored name.
        Utils.saveToFileEnc(requireContext(), Utils.currentDbNameAlias, currentYearDatabaseName)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast on attach when the host lacks the interface; setOnFragmentInteractionListener
        // can still replace the listener afterwards.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Sends 1 to the listener as the dialog leaves its host, letting the host react once
        // settings close.
        listener?.onFragmentInteraction(1)
    }

    fun setOnFragmentInteractionListener(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(value: Int)
    }

    companion object {

        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
