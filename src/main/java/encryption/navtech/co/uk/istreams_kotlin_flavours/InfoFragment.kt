/*
 * Shows a caller-supplied HTML string in a WebView inside a dialog whose size depends on device
 * type and orientation. The HTML is passed through newInstance as an argument, read in onCreate
 * and loaded in onViewCreated. Relative resource references in it resolve against the app's
 * drawable resources. The dialog closes on any configuration change instead of being resized.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.fragment.app.DialogFragment

private const val ARG_PARAM1 = "param1"

/**
 * A simple [DialogFragment] subclass.
 * Use the [InfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InfoFragment : DialogFragment() {
    private var param1: String? = null


    private var listener: OnFragmentInteractionListener? = null

    override fun onStart() {
        super.onStart()

        val screenHeight = activity?.window?.decorView?.height!!
        val screenWidth = activity?.window?.decorView?.width!!

        val landscape = screenWidth > screenHeight

        var factor = 0.8

        // The factor drops to 0.7 only on a tablet with a side of 2000 pixels or more; otherwise
        // it stays 0.8.
        if (screenHeight >= 2000 || screenWidth >= 2000 ){
            factor = if(Utils.isTablet(requireContext())){ 0.7 } else { 0.8 }
        }

        if(!Utils.isTablet(requireContext())) {
            val displayMetrics = resources.displayMetrics
            val height = displayMetrics.heightPixels

            if (landscape) { dialog?.window?.setLayout((height * 1.2).toInt(), WindowManager.LayoutParams.MATCH_PARENT)
            } else { dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (height / 1.2).toInt())}

            // Phones return here, so only tablets reach the sizing that follows.
            return
        }


        val height: Int
        val width: Int
        if (landscape) {
            // For example, a landscape tablet 1600 pixels high gets a height of 1280 and a width
            // of 1536; heights under 480 are raised to 480.
            height = (screenHeight * factor).toInt().coerceAtLeast(480)
            width = (height * 1.2).toInt()
        } else {
            width = (screenWidth * factor).toInt().coerceAtLeast(480)
            // In portrait the height is 1.2 times the width, so the dialog is taller than it is
            // wide.
            height = (width * 1.2).toInt()
        }


        dialog?.window?.setLayout(width, height)
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(Color.parseColor("#fffff1"))
        // The assertion throws if the fragment was created without newInstance, because no HTML
        // argument is present.
        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL("file:///android_res/drawable/", param1!!, "text/html", "UTF-8",null)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }


    override fun onDetach() {
        super.onDetach()
        listener = null
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String) =
            InfoFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)

                }
            }
    }
}
