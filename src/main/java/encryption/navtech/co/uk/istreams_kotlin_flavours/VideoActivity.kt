/*
 * Plays a bundled video full screen and closes when playback ends or stopVideo is called. The
 * caller passes a raw resource id as the int extra PAYLOAD, and that id becomes an
 * android.resource URI. The VideoView gets a MediaController, is sized to the display's pixel
 * dimensions, and starts at once.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.Activity
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.MediaController
import android.widget.VideoView

class VideoActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        // API 30 and up hide the status bar through the insets controller; older versions use the
        // deprecated fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        window.setFormat(PixelFormat.TRANSLUCENT)

        val controller = MediaController(this)

        controller.setAnchorView(findViewById<VideoView>(R.id.videoView))

        // A missing extra gives 0, producing a URI with resource id 0.
        val payload: Int = intent.getIntExtra("PAYLOAD", 0)
        val uri: Uri = Uri.parse("android.resource://$packageName/$payload")

        findViewById<VideoView>(R.id.videoView).setMediaController(controller)
        findViewById<VideoView>(R.id.videoView).setVideoURI(uri)
        findViewById<VideoView>(R.id.videoView).requestFocus()

        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        // Sets the view to the default display's full pixel width and height, taken from its
        // metrics.
        val params = findViewById<VideoView>(R.id.videoView).layoutParams
        params.width = outMetrics.widthPixels
        params.height = outMetrics.heightPixels
        findViewById<VideoView>(R.id.videoView).layoutParams = params

        findViewById<VideoView>(R.id.videoView).start()

        findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            finish()
        }
    }

    /**
     * Stops playback, then closes the activity, the same end reached by the completion listener.
     */
    fun stopVideo(view: View) {
        findViewById<VideoView>(R.id.videoView).stopPlayback()
        finish()
    }
}
