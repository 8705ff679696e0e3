/*
 * A dialog that shows the mean neap and spring tide ranges for the current sea area, the tide
 * range for one date, and a value interpolated between two user-chosen range ends. The date
 * arrives through the argument bundle built by newInstance and is read in onCreate. onViewCreated
 * fills the labels from Utils lookups and stores intPerc, which drives both the 0–10 SeekBar
 * indicator and calcValue. onStart sizes the window by device type and orientation. A
 * configuration change closes the dialog, and onAttach throws unless the host implements
 * OnFragmentInteractionListener.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar

import encryption.navtech.co.uk.common.MetaData

/**
 * Bundle key that newInstance writes the date under and onCreate reads it back from.
 */
private const val ARG_PARAM1 = "param1"

class Interpolator : DialogFragment() {
    private var date:String = ""
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Fraction returned by getSpringsNeapsRangePercentageForDate; it must be set before
     * setTideRangeSlider or calcValue read it, which onViewCreated ensures by assigning it first.
     */
    private var intPerc:Double = 0.0
    private val metadata = MetaData


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if the bundle lacks this key, so instances should be built through
            // newInstance.
            date = it.getString(ARG_PARAM1)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_interpolator, container, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The window size from onStart depends on orientation, so the dialog is closed rather than
        // left at the old size.
        dismiss()
    }

    override fun onStart() {
        super.onStart()
        val portraitOrientationFactor = 0.7
        val tabletLandscapeOrientationFactor = 0.6
        val phabletLandscapeOrientationFactor = 0.9
        val displayDensity = resources.displayMetrics.density
        // The sizes are the activity's decor view in pixels; the !! throws if the fragment has no
        // activity window.
        val screenHeight = activity?.window?.decorView?.height!!
        val screenWidth = activity?.window?.decorView?.width!!
        val isLandscape = screenWidth > screenHeight

        // Example: a tablet with a 2560x1600 decor view gets 0.6, a non-tablet at density 3.5 with
        // a side of at least 1600 gets 0.9, and anything else gets 0.7.
        val scaleFactor = when {
            (screenHeight >= 1600 || screenWidth >= 1600) && Utils.isTablet(requireContext()) -> tabletLandscapeOrientationFactor
            (screenHeight >= 1600 || screenWidth >= 1600) && (displayDensity == 3.5F) -> phabletLandscapeOrientationFactor
            else -> portraitOrientationFactor
        }

        if (!Utils.isTablet(requireContext())) {
            val displayMetrics = resources.displayMetrics
            val widthPixels = displayMetrics.widthPixels
            val heightPixels = displayMetrics.heightPixels

            if (isLandscape) {
                // Landscape phone: the width is heightPixels / 1.1, e.g. 1080 gives 981, and the
                // height fills the screen.
                dialog?.window?.setLayout((heightPixels / 1.1).toInt(), WindowManager.LayoutParams.MATCH_PARENT)
            }
            else {
                // cardView1 is made visible only in portrait; in landscape it keeps whatever
                // visibility the layout gives it.
                requireView().findViewById<CardView>(R.id.cardView1).visibility = View.VISIBLE
                // Portrait phone: the height is widthPixels * 1.2, e.g. 1080 gives 1296.
                dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (widthPixels*1.2).toInt())
            }
        }
        else {

            if (isLandscape) {
                // Example: a decor height of 1600 at 0.6 gives 960 (never below 480), so the width
                // is 1152.
                val height = (screenHeight * scaleFactor).toInt().coerceAtLeast(480)
                val width = (height * 1.2).toInt()
                dialog?.window?.setLayout(width, height)
            } else {
                requireView().findViewById<CardView>(R.id.cardView1).visibility = View.VISIBLE
                // Example: a decor width of 1600 at 0.6 gives 960 (never below 480), so the height
                // is 1152.
                val width = (screenWidth * scaleFactor).toInt().coerceAtLeast(480)
                val height = (width * 1.2).toInt()
                dialog?.window?.setLayout(width, height)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.headerLabel).text = "${metadata.seaArea.databasePrefix()} mean tide ranges:"
        // The string resource is looked up by the name held in metadata; if no such resource
        // exists, getIdentifier returns 0 and getString throws.
        requireView().findViewById<TextView>(R.id.avgNeapsLabel).text = getString(resources.getIdentifier(metadata.avgNeapsRange, "string", requireContext().packageName))
        requireView().findViewById<TextView>(R.id.avgSpringsLabel).text = getString(resources.getIdentifier(metadata.avgSpringsRange, "string", requireContext().packageName))
        requireView().findViewById<TextView>(R.id.dateLabel).text = date
        val dbName = Utils.readFromFileEnc(requireContext(), Utils.currentDbNameAlias)
        // The same dbName and table array feed both the range text and the intPerc lookup below.
        requireView().findViewById<TextView>(R.id.rangeLabel).text = Utils.getTideRangeForDate(date, AppProperties.getInstance()!!.tableArray, dbName)
        intPerc = Utils.getSpringsNeapsRangePercentageForDate(date, AppProperties.getInstance()!!.tableArray,dbName, metadata.seaArea.databasePrefix())
        setTideRangeSlider()

        // On each slider change this rewrites both end labels to one decimal and recomputes the
        // interpolated value.
        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSliderCustom).setOnRangeSeekbarChangeListener { minValue, maxValue ->
            requireView().findViewById<TextView>(R.id.tvMin).text = String.format("%.1f", minValue)
            requireView().findViewById<TextView>(R.id.tvMax).text = String.format("%.1f", maxValue)
            calcValue(minValue.toDouble(), maxValue.toDouble())
        }

        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSliderCustom).setOnRangeSeekbarFinalValueListener { finalMinValue, finalMaxValue ->
        }
        // The slider spans 0.1 to 6.0 and starts at 2.9 to 5.1; apply() commits these settings.
        requireView().findViewById<CrystalRangeSeekbar>(R.id.rangeSliderCustom)
            .setMinValue(0.1f)
            .setMaxValue(6.0f)
            .setMinStartValue(2.9f)
            .setMaxStartValue(5.1f)
            .apply()
    }

    /**
     * Linear interpolation: min + (max - min) * intPerc, e.g. 2.9 and 5.1 with intPerc 0.5 gives
     * 4.0; the label is blanked when max is below min.
     */
    private fun calcValue(min:Double, max: Double) {
        if (max >= min) {
            requireView().findViewById<TextView>(R.id.intpLabel).text = String.format("%.1f", (min + (max - min) * intPerc))
        }
        else {
            requireView().findViewById<TextView>(R.id.intpLabel).text = ""
        }
    }

    private fun setTideRangeSlider(){

        // Scales the fraction to 0–10 and rounds half up: 0.47 gives 5.2, so 5, and 0.44 gives
        // 4.9, so 4.
        val progress = (intPerc * 10 + 0.5).toInt()
        requireView().findViewById<SeekBar>(R.id.tideRangeSlider).progress = progress
        // Red marks a fraction above one half; exactly 0.5 or below is green.
        if (intPerc > 0.5) {
            requireView().findViewById<SeekBar>(R.id.tideRangeSlider).progressTintList = ColorStateList.valueOf(Color.RED)
        } else {
            requireView().findViewById<SeekBar>(R.id.tideRangeSlider).progressTintList = ColorStateList.valueOf(Color.GREEN)
        }

    }

    private fun onButtonPressed(uri: Uri?) {
        // Does nothing when no listener is attached, as after onDetach.
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the interface, or the attach fails with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so it is not held after detachment.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.

         * @return A new instance of fragment Interpolator.
         */
        @JvmStatic
        fun newInstance(param1: String) =
            Interpolator().apply {
                // param1 is the date string that onCreate reads and the labels and lookups use.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }
}
