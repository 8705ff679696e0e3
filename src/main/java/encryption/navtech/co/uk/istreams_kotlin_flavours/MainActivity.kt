/*
 * Shows the tidal stream chart for one instant and keeps it following the clock. onCreate picks
 * the sea area and tide table and wires the buttons, seek bar and touch listener. It then calls
 * resetToNow, which starts a one-minute loop on the main-thread handler that redraws the chart for
 * clock() while isAutoUpdating holds. Stepping, date picking and dialog callbacks call showChart
 * with another instant. showChart compares that instant's chart with the chart for now and clears
 * isAutoUpdating when they differ, so the loop stops following the clock. The Set and CTS tools
 * share toolPoints, which touch drags move and updateCompassView copies into the compass view and
 * labels.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.DatePickerDialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder
import encryption.navtech.co.uk.common.MetaData
import java.util.Calendar
import java.util.Date
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * The main screen: the tidal streams chart valid at the shown instant, relative to the nearest
 * high water at the reference port, with the Set and Course-to-Steer tools drawn over it.
 */
class MainActivity : AppCompatActivity(), SettingsFragment.OnFragmentInteractionListener, Interpolator.OnFragmentInteractionListener {

    var isInSetToolMode = false
    /**
     * Read by dragToolPoint: only in CTS mode is the third point, C, draggable.
     */
    var isInCtsToolMode = false

    /** Milliseconds since the epoch, now. */
    var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Name of the table now in AppProperties; loadTideTable reloads only when the stored name
     * differs from it.
     */
    private var dbName = ""
    /**
     * The instant last drawn; currentShownTime uses it only while auto-updating is off.
     */
    private var shownTime = Date()
    private var isAutoUpdating = true
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The loop reposts itself every minute even while auto-updating is off, in which case a tick
     * does nothing. Only onDestroy's removeCallbacksAndMessages ends it.
     */
    private val autoUpdate = object : Runnable {
        override fun run() {
            if (isAutoUpdating) showChart(Date(clock()))
            handler.postDelayed(this, 60_000)
        }
    }

    /** Start (A), end (B) and next (C) of the tools in view pixels; null until a tool first shows. */
    private var toolPoints: Array<PointF>? = null
    private var draggedPoint: PointF? = null

    /**
     * Looked up again on every access, so it is only valid after setContentView.
     */
    private val compassView get() = findViewById<CompassView>(R.id.compassView)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The version name's suffix after its last hyphen selects the sea area. It is stored in
        // MetaData before loadTideTable passes MetaData to Utils.paidUp.
        MetaData.seaArea = Utils.getSeaAreaForBuildId(BuildConfig.VERSION_NAME.substringAfterLast("-"))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before resetToNow at the end of onCreate, because showChart reads
        // AppProperties' tableArray.
        loadTideTable()

        findViewById<Button>(R.id.previousButton).setOnClickListener { step(-1) }
        findViewById<Button>(R.id.nextButton).setOnClickListener { step(1) }
        findViewById<Button>(R.id.resetButton).setOnClickListener { resetToNow() }
        findViewById<TextView>(R.id.dateHeader).setOnClickListener { pickDate() }
        findViewById<Button>(R.id.menuButton).setOnClickListener { anchor ->
            val builder = MaterialPopupMenuBuilder()
            builder.section(PopupMenuSection(this))
            builder.build().show(this, anchor)
        }
        findViewById<Button>(R.id.ctsInfoButton).setOnClickListener {
            InfoFragment.newInstance(Utils.buildCtsInfoHtml()).show(supportFragmentManager, "ctsInfo")
        }
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 40 gives the view's default of 60 pixels a unit.
                compassView.scaleFactor = progress + 20.0
                updateCompassView()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // The listener returns false, leaving the event unconsumed, until a tool has shown and
        // created toolPoints.
        compassView.setOnTouchListener { _, event -> dragToolPoint(event) }

        resetToNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending autoUpdate and any delayed CTS task, so neither runs after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ConfigurationChangedTask(this).run()
    }

    /** Picks the paid or last year's table (Utils.paidUp) and loads it when its name changed. */
    private fun loadTideTable() {
        // paidUp stores the chosen table's name under currentDbNameAlias, which the next line
        // reads back.
        Utils.paidUp(this, MetaData)
        val name = Utils.readFromFileEnc(this, Utils.currentDbNameAlias)
        if (name != dbName) {
            AppProperties.getInstance()!!.loadTable(this, name)
            dbName = name
        }
    }

    private fun resetToNow() {
        isAutoUpdating = true
        // Removing any queued copy first keeps a single loop running. run() then draws at once and
        // queues the next tick.
        handler.removeCallbacks(autoUpdate)
        autoUpdate.run()
    }

    private fun step(hours: Int) {
        // Steps from now when auto-updating, otherwise from the shown instant. Example: -1
        // subtracts 3,600,000 ms. showChart re-enables auto-updating if the result falls in the
        // current band.
        showChart(Date(currentShownTime().time + hours * 3_600_000L))
    }

    private fun currentShownTime() = if (isAutoUpdating) Date(clock()) else shownTime

    private fun pickDate() {
        val calendar = Calendar.getInstance()
        calendar.time = currentShownTime()
        DatePickerDialog(this, { _, year, month, day ->
            // The chosen date at the current clock time.
            val chosen = Calendar.getInstance()
            chosen.timeInMillis = clock()
            // set(year, month, day) keeps the clock's hour, minute and second. The month is
            // zero-based as the dialog delivers it.
            chosen.set(year, month, day)
            showChart(chosen.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** The nearest high water to [time] and the chartCursorJ row whose bounds hold the hours to it. */
    private fun chartFor(time: Date): Pair<Pair<String, String>, Array<String>> {
        val highWater = Utils.getHighWaters(time, AppProperties.getInstance()!!.tableArray, dbName)
        // Table times are GMT; the high water may lie on the day before or after.
        var hoursToHw = Utils.returnDoubleFromTime(highWater.first) - (time.time % 86_400_000) / 3_600_000.0
        // Folds the difference into a half day either way. Example: an HW value of 23.0 read at
        // 01:00 gives 22, which becomes -2, an HW two hours back on the previous day.
        if (hoursToHw > 12) hoursToHw -= 24 else if (hoursToHw < -12) hoursToHw += 24
        // Keeps hours within -6.5 and just under 6.5, so the half-open search below can meet a
        // row. first throws if no row matches.
        val hours = hoursToHw.coerceIn(-6.5, 6.499)
        // Each row's bound at index 1 is inclusive and the one at index 2 is exclusive. Element 0
        // names the drawable suffix.
        val row = Utils.chartCursorJ.first { hours >= it[1].toDouble() && hours < it[2].toDouble() }
        return Pair(highWater, row)
    }

    private fun showChart(time: Date) {
        shownTime = time
        val (highWater, row) = chartFor(time)
        val current = chartFor(Date(clock()))
        // Current means the same high water and the same band as now. Setting isAutoUpdating from
        // this lets stepping back into the current band resume following the clock.
        val isCurrent = highWater == current.first && row.contentEquals(current.second)
        isAutoUpdating = isCurrent

        val isUtc = Utils.getIsUtcTime(this)
        val offset = Utils.getSecondsDiffFromUTC(isUtc).toDouble()
        val hwHours = Utils.returnDoubleFromTime(highWater.first)

        val chart = findViewById<ImageView>(R.id.chartView)
        // The drawable is found by name; getIdentifier returns 0 when no resource matches.
        chart.setImageResource(resources.getIdentifier(MetaData.imagePrefix_main + row[0], "drawable", packageName))
        // Other times are shown greyed out through a zero-saturation colour matrix.
        chart.colorFilter = if (isCurrent) null else ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })

        findViewById<TextView>(R.id.dateHeader).text = Utils.getFormattedDateFromDate(time, isUtc)
        val validity = findViewById<TextView>(R.id.validityLabel)
        // The exclusive bound row[2] goes first. Because hours-to-HW is HW minus time, its larger
        // value is the earlier clock time.
        validity.text = Utils.getAddedTimeString(hwHours + offset, row[2].toDouble()) + " - " +
                Utils.getAddedTimeString(hwHours + offset, row[1].toDouble())
        validity.setTextColor(Color.parseColor(if (isCurrent) Utils.GreenColour else Utils.BlueColour))
        findViewById<TextView>(R.id.hwLabel).text = Utils.formatHWLabel(highWater.second) + " " + Utils.getLocalTimeString(hwHours, offset)
        findViewById<TextView>(R.id.portLabel).text = MetaData.seaArea.databasePrefix()
    }

    override fun onFragmentInteraction(value: Int) {
        // 1: Settings closed, 2: purchases closed.
        if (value == 2) loadTideTable()
        // Redraws in case settings changed the time base or a new table was loaded.
        showChart(currentShownTime())
    }

    override fun onFragmentInteraction(uri: Uri?) {}

    fun showInfo() {
        InfoFragment.newInstance(Utils.buildHtml(MetaData.seaArea, MetaData)).show(supportFragmentManager, "info")
    }

    fun showSettings() {
        SettingsFragment.newInstance("", "").show(supportFragmentManager, "settings")
    }

    fun showInAppPurchases() {
        val fragment = InAppPurchasesFragment.newInstance("", "")
        // Registering as listener lets a closed purchase dialog report value 2 and reload the
        // table.
        fragment.setOnFragmentInteractionListener(this)
        fragment.show(supportFragmentManager, "purchases")
    }

    fun showInterpolator() {
        // Passes the header text, the shown date, to the rate tool.
        Interpolator.newInstance(findViewById<TextView>(R.id.dateHeader).text.toString()).show(supportFragmentManager, "interpolator")
    }

    fun setShow() {
        isInSetToolMode = true
        compassView.isSetTool = true
        showTool(R.id.setLabel)
    }

    fun setHide() {
        isInSetToolMode = false
        compassView.isSetTool = false
        hideTool(R.id.setLabel)
    }

    fun ctsShow() {
        isInCtsToolMode = true
        compassView.isCtsTool = true
        showTool(R.id.ctsPanel)
        findViewById<SeekBar>(R.id.seekBar).alpha = 1f
        // Posted on the handler, so onDestroy's removeCallbacksAndMessages also cancels it.
        handler.postDelayed({ CtsShowAlphaTask(this).run() }, 3000)
    }

    fun ctsHide() {
        isInCtsToolMode = false
        compassView.isCtsTool = false
        hideTool(R.id.ctsPanel)
    }

    private fun showTool(panelId: Int) {
        compassView.visibility = View.VISIBLE
        findViewById<View>(panelId).visibility = View.VISIBLE
        // Points are made once and kept when a tool hides, so reopening a tool restores its last
        // positions.
        if (toolPoints == null) {
            // Before layout the view's size is 0, so the screen size stands in. Example: 1000 by
            // 2000 gives A(400,1200), B(550,1200) and C(400,500).
            val width = if (compassView.width > 0) compassView.width else resources.displayMetrics.widthPixels
            val height = if (compassView.height > 0) compassView.height else resources.displayMetrics.heightPixels
            toolPoints = arrayOf(PointF(width * 0.4f, height * 0.6f), PointF(width * 0.55f, height * 0.6f), PointF(width * 0.4f, height * 0.25f))
        }
    }

    private fun hideTool(panelId: Int) {
        compassView.visibility = View.GONE
        findViewById<View>(panelId).visibility = View.GONE
    }

    /** Moves the tool point nearest to where the finger went down along with the finger. */
    private fun dragToolPoint(event: MotionEvent): Boolean {
        val points = toolPoints ?: return false
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The Set tool uses only A and B; CTS mode adds C.
            val active = if (isInCtsToolMode) points.toList() else points.take(2)
            // The nearest point is chosen on ACTION_DOWN only. Later move events keep moving that
            // same point.
            draggedPoint = active.minByOrNull { hypot(it.x - event.x, it.y - event.y) }
        }
        // This mutates the PointF held in toolPoints, since it is the same object.
        draggedPoint?.set(event.x, event.y)
        updateCompassView()
        return true
    }

    /** The compass course from [from] to [to], 0 to 360 degrees with 0 up the screen. */
    private fun bearing(from: PointF, to: PointF): Double =
        (Utils.pointPairToAngleDegrees(Point(from.x.roundToInt(), from.y.roundToInt()), Point(to.x.roundToInt(), to.y.roundToInt())) + 90) % 360

    fun updateCompassView() {
        // Array destructuring takes elements 0 to 2; nothing is drawn before a tool has shown.
        val (start, end, next) = toolPoints ?: return
        val view = compassView
        view.startX = start.x
        view.startY = start.y
        view.endX = end.x
        view.endY = end.y
        view.nextX = next.x
        view.nextY = next.y
        // Runs after all six coordinates are set on the view.
        view.calcPoints()
        view.cts = bearing(end, next)
        // Two coincident points give no direction, so CTS and ground speed are shown as N/A.
        view.isValidAngles = start != end && start != next && end != next
        view.invalidate()

        // roundToInt() % 360 turns 359.6 into 360 and then 0, shown as 000.
        findViewById<TextView>(R.id.setLabel).text = String.format("Set %03d°T", bearing(start, end).roundToInt() % 360)
        findViewById<TextView>(R.id.rateLabel).text = String.format("Rate %.1f kn", view.tideRate_rnd)
        findViewById<TextView>(R.id.ctsLabel).text =
            if (view.isValidAngles) String.format("CTS %03d°T", view.cts.roundToInt() % 360) else "CTS N/A"
        findViewById<TextView>(R.id.groundSpeedLabel).text =
            if (view.isValidAngles) String.format("G/s %.1f kn", view.grndSpeed_rnd) else "G/s N/A"
    }
}
