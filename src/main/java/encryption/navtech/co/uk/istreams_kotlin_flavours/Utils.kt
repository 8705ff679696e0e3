package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.icu.util.TimeZone
import android.os.Build

import encryption.navtech.co.uk.common.MetaData

import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Utils {

    /**
     * Only the text after the last '-' is kept, so all four file names share the "np233" prefix,
     * e.g. "np233Striker".
     */
    val ctsToolPrefName = "1.93-np233".substringAfterLast("-") + "Striker"
    val setToolPrefName = "1.93-np233".substringAfterLast("-") + "Encrypt"
    private val expirationDate = "1.93-np233".substringAfterLast("-") + "Deployed"
    val currentDbNameAlias = "1.93-np233".substringAfterLast("-") + "Delete"

    var GreenColour = "#069a06"
    var BlueColour = "#68a4ff"

    /**
     * Each row is a label with a lower and upper bound in one-hour bands, covering -6.5 to 6.5 in
     * total. "minus" labels carry positive bounds and "plus" labels negative ones.
     */
    val chartCursorJ = arrayOf(
        arrayOf("minus6", "5.5", "6.5"), arrayOf("minus5", "4.5", "5.5"),
        arrayOf("minus4", "3.5", "4.5"), arrayOf("minus3", "2.5", "3.5"), arrayOf("minus2", "1.5", "2.5"), arrayOf("minus1", "0.5", "1.5"),
        arrayOf("hw", "-0.5", "0.5"), arrayOf("plus1", "-1.5", "-0.5"), arrayOf("plus2", "-2.5", "-1.5"), arrayOf("plus3", "-3.5", "-2.5"),
        arrayOf("plus4", "-4.5", "-3.5"), arrayOf("plus5", "-5.5", "-4.5"), arrayOf("plus6", "-6.5", "-5.5")
    )

    fun isTablet(context: Context): Boolean
    {
        // Infix `and` binds tighter than `>=`, so the size bits are masked out before being
        // compared with LARGE.
        return context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    @SuppressLint("DefaultLocale")
    fun returnTextTimeFromDoubleTime(time: Double): String {
        var mainTime = time
        // Wraps by one day only. Exactly 24.0 is left alone and formats as "2400".
        if (mainTime > 24.0) {
            mainTime -= 24.0
        } else if (mainTime < 0) {
            mainTime += 24.0
        }
        val hour = mainTime.toInt()
        val minutesD = mainTime - hour
        val minutes = minutesD * 60.0
        // Minutes are rounded to whole numbers. For example, 13.5 gives "1330" and 6.25 gives
        // "0615".
        return String.format("%02d%02.0f", hour, minutes)
    }

    fun returnDoubleFromTime(time: String): Double {
        var mainTime = 0.0
        if (time != "") {
            // Expects "HHmm". For example, "0630" gives 6 + 30/60 = 6.5. An empty string gives
            // 0.0.
            val hour = time.substring(0, 2).toDouble()
            val min = time.substring(2).toDouble()
            mainTime = hour + min/60
        }
        return mainTime

    }

    fun getAddedTimeString(hw: Double, time: Double): String
    {
        // Wraps the difference into [0, 24). For example, hw 1.0 and time 3.0 give 22.0, which is
        // "2200".
        var res = hw - time

        if (res < 0.0) {
            res += 24.0
        } else if (res >= 24.0) {
            res -= 24.0
        }

        return returnTextTimeFromDoubleTime(res)
    }

    fun getLocalTimeString(utTime: Double, offset: Double): String{
        // Wraps into [0, 24). For example, 23.5 UT with offset 1 gives 0.5, which is "0030".
        var lclTime = utTime + offset
        if (lclTime < 0) {
            lclTime += 24
        }else if (lclTime >= 24) {
            lclTime -= 24
        }
        return returnTextTimeFromDoubleTime(lclTime)
    }


    fun getSecondsDiffFromUTC(isForcedUtcTime: Boolean): Long
    {
        var hoursDiff = 0L
        if (!isForcedUtcTime) {
            val tz = TimeZone.getDefault()
            hoursDiff = tz.getOffset(System.currentTimeMillis()).toLong()
        }

        // Dividing by 3,600,000 gives whole hours, truncated. For example, 19,800,000 ms (5.5 h)
        // becomes 5.
        return hoursDiff / (60 * 60 * 1000)
    }

    fun getCurrentTime(isUtTime:Boolean): String {
        val date = Date()
        val sdf = SimpleDateFormat("HHmm", Locale.ENGLISH)
        if (isUtTime){
            sdf.timeZone = java.util.TimeZone.getTimeZone("GMT")
        }
        return sdf.format(date)
    }

    fun getCurrentDate () : String  {
        val date = Date()
        val sdf = SimpleDateFormat("d-MMM", Locale.ENGLISH)
        // Always GMT, so near midnight this can differ from the local date.
        sdf.timeZone = java.util.TimeZone.getTimeZone("GMT")
        return sdf.format(date)
    }

    fun getCurrentFormattedDateFromDate(date: Date): String
    {
        val sdf = SimpleDateFormat("d-MMM", Locale.ENGLISH)
        sdf.timeZone = java.util.TimeZone.getTimeZone("GMT")
        return sdf.format(date)
    }

    fun getFormattedDateFromDate(date: Date, isUTTime: Boolean): String
    {
        val sdf = SimpleDateFormat("d MMM", Locale.ENGLISH)
        if (isUTTime) {
            sdf.timeZone = java.util.TimeZone.getTimeZone("GMT")
        }
        return sdf.format(date)
    }

    fun getFormattedDateFromDateWithFormat(date: Date, format: String?, isUtcForcedTime: Boolean): String
    {
        val sdf = SimpleDateFormat(format, Locale.ENGLISH)
        if (isUtcForcedTime) {
            sdf.timeZone = java.util.TimeZone.getTimeZone("GMT")
        }
        return sdf.format(date)
    }

    fun getDateTimeFromTextDate(date: String, format: String?, isForcedUtc: Boolean): Date?
    {
        var strDate = date

        // HH only accepts 00-23, so an end-of-day "2400" is read as 0000 and moved to the next day
        // below. This replaces every "2400" in the string, not just the time part.
        val isEndOfDay = strDate.contains("2400")
        if (isEndOfDay)
        {
            strDate = strDate.replace("2400", "0000")
        }

        val sdf = SimpleDateFormat(format, Locale.ENGLISH)
        if (isForcedUtc) {
            sdf.timeZone = java.util.TimeZone.getTimeZone("GMT")
        }
        // Stays null when parsing fails. The exception is logged rather than thrown.
        var prefilledDate: Date? = null
        try {
            prefilledDate = sdf.parse(strDate)
            if (isEndOfDay) {
                val cal = Calendar.getInstance(sdf.timeZone)
                cal.time = prefilledDate!!
                cal.add(Calendar.DAY_OF_MONTH, 1)
                prefilledDate = cal.time
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return prefilledDate
    }

    private fun getDayAfterOrBeforeCurrentSelectedDate(selectedDate: String, sign: Int, year: String, requiresGMT: Boolean): String
    {
        var currentDate = this.getDateTimeFromTextDate(selectedDate + "-" + year + " " + "01:00", "d-MMM-yyyy HH:ss", requiresGMT)

        val cal = Calendar.getInstance()
        // Throws if the built string does not parse.
        cal.time = currentDate!!
        cal.add(Calendar.DAY_OF_MONTH, sign)
        currentDate = cal.time

        // Returns "d MMM" with a space, not a hyphen.
        return getFormattedDateFromDate(currentDate, requiresGMT)
    }

    fun getSpringsNeapsRangePercentageForDate(date: String, table: JSONArray, tideTableName: String, databasePrefix: String): Double
    {
        // Dates arrive as "d MMM", but table keys use "d-MMM".
        val jData = getTideDataForDateJ(table, date.replace(" ", "-"))

        val averageNeapsSprings = getAvergageNeapsSpringsForPort(databasePrefix)

        val springsNeapsDifference: Double = averageNeapsSprings[0]
        val neapsAverage: Double = averageNeapsSprings[1]

        val ht1 = jData.getString("ht1").toDouble()
        val ht2= jData.getString("ht2").toDouble()

        val ht3= jData.getString("ht3").toDouble()
        var ht4= jData.getString("ht4")

        var range: Double
        var div: Int

        // Some days only have three tides, in which case ht4 is empty
        if (ht4 == null || ht4.equals("", true)) {
            range = abs(ht1 - ht2) + abs(ht2 - ht3)
            div = 2
        } else {
            range = abs(ht1 - ht2) + abs(ht2 - ht3) + abs(ht3 - ht4.toDouble())
            div = 3
        }

        // Averages over the number of rise/fall intervals: two with three tides, three with four.
        val avRange = range / div

        // Scales the day's mean range between neaps (0) and springs (1). For example, Dover
        // heights 5.9, 1.1, 5.7, 1.3 give ranges 4.8 + 4.6 + 4.4 = 13.8, a mean of 4.6, and (4.6 -
        // 3.2) / 2.8 = 0.5.
        return (avRange - neapsAverage) / springsNeapsDifference
    }

    fun getTideRangeForDate(date: String, table: JSONArray, tideTableName: String): String
    {
        val jData = getTideDataForDateJ(table, date.replace(" ", "-"))

        val ht1 = jData.getString("ht1").toDouble()
        val ht2= jData.getString("ht2").toDouble()

        val ht3= jData.getString("ht3").toDouble()
        val ht4= jData.getString("ht4")

        var range: Double
        var div: Int

        // Some days only have three tides, in which case ht4 is empty
        if (ht4 != null && ht4.isNotEmpty()) {
            range = abs(ht1 - ht2) + abs(ht2 - ht3) + abs(ht3 - ht4.toDouble())
            div = 3
        } else {
            range = abs(ht1 - ht2) + abs(ht2 - ht3)
            div = 2
        }

        val avRange = range / div

        // For example, heights 5.9, 1.1, 5.7, 1.3 give "4.6m".
        return String.format("%.1fm", avRange)

    }


    // Picks the high water time nearest to date from the previous, current and next day
    fun getHighWaters(date: Date, table: JSONArray, tideTableName: String): Pair<String, String> {

        val stringDateD = getFormattedDateFromDateWithFormat(date, "d-MMM", true)

        var jData = getTideDataForDateJ(table, stringDateD)

        var time1 = jData.getString("tm1")
        val height1 = jData.getString("ht1").toDouble()
        var time2 = jData.getString("tm2")
        val height2 = jData.getString("ht2").toDouble()
        var time3 = jData.getString("tm3")
        var time4: String? = jData.getString("tm4")

        // The adjacent dates come back as "d MMM", so spaces become hyphens to match the "d-MMM"
        // keys in the tide table.
        val prevDate = getDayAfterOrBeforeCurrentSelectedDate(stringDateD, -1, getYearofDatabase(tideTableName), true).replace(" ", "-")
        jData = getTideDataForDateJ(table, prevDate)
        var preTime1 = jData.getString("tm1")
        val preHeight1 = jData.getString("ht1").toDouble()
        val preTime2 = jData.getString("tm2")
        val preHeight2 = jData.getString("ht2").toDouble()
        var preTime3 = jData.getString("tm3")
        val preTime4: String? = jData.getString("tm4")

        val postDate = getDayAfterOrBeforeCurrentSelectedDate(stringDateD, 1, getYearofDatabase(tideTableName), true).replace(" ", "-")
        jData = getTideDataForDateJ(table, postDate)
        var nextTime1 = jData.getString("tm1")
        val nextHeight1 = jData.getString("ht1").toDouble()
        val nextTime2 = jData.getString("tm2")
        val nextHeight2 = jData.getString("ht2").toDouble()
        var nextTime3 = jData.getString("tm3")
        val nextTime4: String? = jData.getString("tm4")

        // The larger of the first two heights marks the high water. When tide 1 is the low, the
        // high waters are tm2 and tm4, so both times shift up one slot.
        if (height1 <= height2)
        {
            time1 = time2
            time3 = if (time4 == null) "" else time4
        }

        if (preHeight1 <= preHeight2)
        {
            preTime1 = preTime2
            preTime3 = if (preTime4 == null) "" else preTime4
        }

        if (nextHeight1 <= nextHeight2)
        {
            nextTime1 = nextTime2
            nextTime3 = if (nextTime4 == null) "" else nextTime4
        }

        val calendar = Calendar.getInstance()
        calendar.time = date

        val year = calendar.get(Calendar.YEAR)
        // The trailing space separates the year from the HHmm time, matching the "d-MMM-yyyy HHmm"
        // pattern below.
        val strYear = "-${java.lang.String.format("%d", year)} "
        val timeD = getDateTimeFromTextDate("$stringDateD$strYear$time1", "d-MMM-yyyy HHmm", true)

        val diff1 = abs(timeD!!.time - date.time)

        // 999999999 ms is about 11.6 days. That is more than any gap within the three days
        // searched, so a missing third tide can never be picked.
        val diff2: Long = if (time3!!.isNotEmpty())
        {
            val time3D = getDateTimeFromTextDate("$stringDateD$strYear$time3", "d-MMM-yyyy HHmm", true)
            abs(time3D!!.time - date.time)
        }
        else {
            999999999
        }

        val timeDPre = getDateTimeFromTextDate("$prevDate$strYear$preTime1", "d-MMM-yyyy HHmm", true)

        val diff3 = abs(timeDPre!!.time - date.time)

        val diff4: Long = if (preTime3!!.isNotEmpty())
        {
            val timeDPre3 = getDateTimeFromTextDate("$prevDate$strYear$preTime3", "d-MMM-yyyy HHmm", true)
            abs(timeDPre3!!.time - date.time)
        }
        else {
            999999999
        }

        val timeDNext = getDateTimeFromTextDate("$postDate$strYear$nextTime1", "d-MMM-yyyy HHmm", true)

        val diff5 = abs(timeDNext!!.time - date.time)

        var diff6 = 999999999L
        if (nextTime3!!.isNotEmpty())
        {
            val timeDNext3 = getDateTimeFromTextDate("$postDate$strYear$nextTime3", "d-MMM-yyyy HHmm", true)
            diff6 = abs(timeDNext3!!.time - date.time)
        }

        val diffs = longArrayOf(diff1, diff2, diff3, diff4, diff5, diff6)

        // indexOf returns the first match, so on a tie the current day wins over the previous day,
        // and the previous day wins over the next.
        val index = diffs.indexOf(diffs.minOrNull()!!)

        // This order must match the diffs array. Current-day times are labelled "HW" and times
        // from the adjacent days are labelled "HW*".
        val times = arrayOf(Pair(time1, "HW"), Pair(time3, "HW"), Pair(preTime1,"HW*"), Pair(preTime3,"HW*"), Pair(nextTime1,"HW*"), Pair(nextTime3,"HW*"))

        return times[index]

    }

    fun formatHWLabel (txt : String) : String
    {
        if (txt.contains("HW*", true)) {
            return "HW*"
        } else {
            return "HW:"
        }
    }

    fun getYearofDatabase(db: String):String
    {
        // Database names end with the four-digit year
        return db.substring(db.length - 4)
    }

    fun checkIfCurrentDatabaseIsValidForTodaysDate(db: String): Boolean
    {
        val yr = getYearofDatabase(db)

        var today = Date()

        // Both bounds are midnight GMT (the end of 31 Dec), and the comparisons are strict on both ends.
        val firstJan = getDateTimeFromTextDate("1 Jan " + yr, "d MMM yyyy", true)

        val lastDec = getDateTimeFromTextDate("31 Dec " + yr + " 2400", "d MMM yyyy HHmm", true)

        return today.before(lastDec) && today.after(firstJan)
    }

    fun getBaseDatabaseName(dbPrefix: String): String
    {
        val cal = Calendar.getInstance()
        // Uses the previous calendar year. The last two digits go after "20", so years outside
        // 2000-2099 would give a wrong name.
        val year = cal.get(Calendar.YEAR) - 1

        val strYear = java.lang.String.format("%d", year)
        val strShortYear = strYear.substring(2, 4)

        return "${dbPrefix}Tides20$strShortYear"
    }

    fun getCurrentYearDatabaseName(dbPrefix: String): String
    {
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)

        val strYear = java.lang.String.format("%d", year)
        // Digits 3-4 of the four-digit year, re-prefixed with "20" below.
        val strShortYear = strYear.substring(2, 4)

        return "${dbPrefix}Tides20$strShortYear"
    }


    private fun encrypt(data: String): String {
        // Base64 is used on API 26 and above, and plain text below. Data must be read back on the
        // same side of that level it was written on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Base64.getEncoder().encodeToString(data.toByteArray())
        else data
    }

    private fun decrypt(data: String) : String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            String(Base64.getDecoder().decode(data))
        else data
    }

    private fun getAvergageNeapsSpringsForPort(port: String?): DoubleArray {

        var springs = 0.00
        var neaps = 0.00

        when (port) {
            "Dover" -> {
                springs = 6.0
                neaps = 3.2

            }
            "Sheerness" -> {
                springs = 5.2
                neaps = 3.2
            }
            "Portsmouth" -> {
                springs = 3.9
                neaps = 1.9
            }
            "Devonport" -> {
                springs = 4.7
                neaps = 2.2
            }
        }

        // The order is [springs - neaps, neaps], and callers index it that way. A port not listed
        // leaves both values at 0.0.
        return doubleArrayOf(springs - neaps, neaps)

    }

    @Suppress("SameParameterValue")
    private fun encExpiry(data: Long, context: Context, preference: String) {
        try {

            val encodedData = encrypt(data.toString())

            val fos: FileOutputStream = context.openFileOutput(preference, Context.MODE_PRIVATE)

            fos.write(encodedData.toByteArray())
            fos.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("SameParameterValue")
    private fun decExpiry(context: Context, preference: String): Long {
        // A missing or unreadable file leaves "0", which getExpirationDate treats as no expiry
        // set.
        var storedValue = "0"
        try {

            val fis: FileInputStream = context.openFileInput(preference)
            var temp = ""
            while (true) {
                val t = fis.read()
                if (t == -1) break
                // Each byte becomes one char. That is exact for the ASCII Base64 or decimal text
                // written by the matching writer.
                temp += t.toChar()
            }

            storedValue = decrypt(temp)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return storedValue.toLong()

    }

    fun encToolIsPurchased(value: Boolean, context: Context, prefName: String) {
        try {

            val encodedData = encrypt(value.toString())

            val fos: FileOutputStream = context.openFileOutput(prefName, Context.MODE_PRIVATE)

            fos.write(encodedData.toByteArray())
            fos.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun decToolIsPurchased(context: Context, prefName: String): Boolean {
        // With no file the result is false. toBoolean is true only for "true", ignoring case.
        var storedValue = "false"
        try {

            val fis: FileInputStream = context.openFileInput(prefName)
            var temp = ""
            while (true) {
                val t = fis.read()
                if (t == -1) break
                temp += t.toChar()
            }

            storedValue = decrypt(temp)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return storedValue.toBoolean()

    }

    fun getSeaAreaForBuildId(id: String) : SeaArea
    {
        // Any unknown id falls back to Solent.
        return when (id) {
            "np209" -> SeaArea.Orkney
            "np218" -> SeaArea.West_Scotland
            "np233" -> SeaArea.Dover_Strait
            "np249" -> SeaArea.Thames_Estuary
            "np337" -> SeaArea.Solent
            "np250" -> SeaArea.English_Channel
            "np251" -> SeaArea.North_Sea
            "np252" -> SeaArea.North_Sea_NW
            "np253" -> SeaArea.North_Sea_East
            "np254" -> SeaArea.West_Country
            "np255" -> SeaArea.Lands_End
            "np256" -> SeaArea.Irish_Sea
            "np257" -> SeaArea.Portland
            "np258" -> SeaArea.Bristol_Channel
            "np263" -> SeaArea.Lyme_Bay
            "np264" -> SeaArea.Channel_Islands
            else -> SeaArea.Solent
        }
    }

    fun pointPairToAngleDegrees(startingPoint: Point, endingPoint: Point): Double {
        val vector = Point(endingPoint.x - startingPoint.x, endingPoint.y - startingPoint.y)
        // atan2 gives (-180, 180], converted to degrees here. For example, vector (0, 10) gives
        // 90.
        val angle = atan2(vector.y.toDouble(), vector.x.toDouble()) * (180 / Math.PI)
        // Maps into (0, 360]: -45 becomes 315, and exactly 0 becomes 360.
        return if (angle > 0) angle else 360 + angle
    }

    fun buildHtml (area: SeaArea, metaData: MetaData): String{

        // Indexed by enum ordinal, so titlesArray order must follow the SeaArea declaration order.
        val header = metaData.titlesArray[metaData.seaArea.ordinal]

        val dbName = area.databasePrefix()
        var insetSelect = ""
        var outerCarousel = ""

        // Areas with no entry get neither the toggle line nor the panning note.
        when (area) {
            SeaArea.English_Channel -> {
                outerCarousel = "<li/>Tap button in floating validity view to toggle the chart set between 'West' or 'East'"
            }
            SeaArea.Orkney -> {
                outerCarousel = "<li/>Tap button in floating validity view to toggle the chart set between  'Chart' and 'Inset' "
                insetSelect = "\n        <i>[If the aspect ratio of the device in use dictates, the screen may be panned (left/right or up/down) to view different areas of the chart. When the panning is left/right , swiping is disabled and the navigation buttons are permanently displayed]</i><br/><br/>\n        "
            }
            SeaArea.West_Scotland -> {
                outerCarousel = "<li/>Tap button in floating validity view to toggle the chart set between 'North' or 'South' ."
                insetSelect = "\n        <i>[If the aspect ratio of the device in use dictates, the screen may be panned (left/right or up/down) to view different areas of the chart. When the panning is left/right , swiping is disabled and the navigation buttons are permanently displayed]</i><br/><br/>\n        "
            }
            SeaArea.Channel_Islands -> {
                outerCarousel = "<li/>Tap button in floating validity view to toggle the chart set between 'Chart' or 'Inset'"
            }
            SeaArea.Solent -> {
                outerCarousel = "<li/>Tap button in floating validity view to toggle the chart set between 'West' or 'East'."
                insetSelect = "\n        <i>[If the aspect ratio of the device in use dictates, the screen may be panned (left/right or up/down) to view different areas of the chart. When the panning is left/right , swiping is disabled and the navigation buttons are permanently displayed]</i><br/><br/>\n        "
            }
            SeaArea.Bristol_Channel, SeaArea.Lands_End, SeaArea.Lyme_Bay, SeaArea.Portland, SeaArea.West_Country -> {
                insetSelect = "\n        <i>[If the aspect ratio of the device in use dictates, the screen may be panned (left/right or up/down) to view different areas of the chart. When the panning is left/right , swiping is disabled and the navigation buttons are permanently displayed]</i><br/><br/>\n        "
            }
            else -> {}
        }

        return """
    <html xmlns="http://www.w3.org/1999/xhtml">
        <head>
            <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
            <title>Using this app</title>
            
          
            <style="background-color:transparent">
                </head>
                <body>
                <div id="wrapper">
                <p class="bodytext">
                iStreams displays the valid
         $header 
        tidal stream atlas for the current time, in reference to the time of high water at
         $dbName<br /><br /> The nearest $dbName 
    HW time to clock time, is pulled from the database and the relevant streams chart is displayed, together with the time period for which the chart is valid, which
    is shown on a floating popup <i>(drag to preferred position as required)</i><br /><br />
    As time moves to the next valid period, the new relevant chart is auto displayed.<i>(only while in auto-update mode. ie. when the chart is not shown as colour desaturated)</i><br />
    The app defaults to working with Local time, however UTC time can be selected in 'Settings' if preferred.<br /><br />
    Swiping left or right on the chart <i>(or tapping <  > buttons)</i>, displays the next or previous hourly chart.<i><br/>
    $insetSelect
    <span style="color:#68A4E1">(NOTE: whilst the chart displayed is not the current valid chart, the chart is colour desaturated - this indicates that auto chart update is suspended)</i></span <br /><br /><br />
    Whenever the chart displayed is valid for the current time, the validity period is displayed in green.<br /><br />
    <span style="color:#FF7431">
    If tide data has not been purchased, the app will be fully functional but will use last year's tide data.
    </span>
    <ul/>
    <li/>Pinch the screen or double tap to zoom in/out of the chart</li>
    $outerCarousel
  <li/>Tap on <img src = "reset_icon.png" width="40" align="center" valign="center" height = "40"> to display the current valid chart <i>(and restart auto chart update)</i></li>

  <li/>Tap on <img src = "menu_icon.png" width="40" align="center" valign="center" height = "40"> to select menu</li>
  
  </ul>
  
  
From menu, select 'InApp Purchase'  <img src = "shopping_cart.png" width="30" align="center" valign="center" height = "30"> to unlock the 'Set tool' or to enable database data valid for the current year<br /><br />
  
  <span style="color:#FF7431">
  [Only available after purchase..]</span><br />
  Select 'Set tool' from menu to enable the facility to measure the true course (set) of a tidal stream arrow. Move top and bottom of tool around with your finger to manoeuvre to desired position. Select from menu again to dismiss <br/><br/>
  Select 'Rate tool' from menu to calculate the interpolated tidal rate.<br />
  A scale shows whether it is neaps, springs or somewhere in between.<br />
  Using the sliders, set the respective neaps and springs rates as derived from the chart, and the interpolated rate is calculated, with reference to the actual range of the day.<br /><br />
  
  
  For forward planning, tap on the date displayed in header bar, to select a different date, whereupon data relevant to that date will be displayed.<br /><br />
  
  </p>
  </div>
  </body>
  </html>

"""


    }

    // end fun

    fun getIsUtcTime(context: Context): Boolean {
        // Default false means local time unless UTC has been chosen.
        val sharedPrefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)

        // Read a boolean from SharedPreferences
        return sharedPrefs.getBoolean("UtcTime", false)

    }

    fun setIsUtcTime(context: Context, value: Boolean) {
        val sharedPrefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)

        // Write a boolean to SharedPreferences
        sharedPrefs.edit()
            .putBoolean("UtcTime", value)
            .apply()

    }

    private fun getExpirationDate(context: Context): Date {
        var longExpiration = decExpiry(context, expirationDate)

        var expiryDate: Date

        // A stored 0 means no expiry file or an unreadable one. That case is treated as expired a
        // week ago.
        if (longExpiration != java.lang.Long.valueOf(0)) {
            expiryDate = Date(longExpiration)
        }
        else {
            val today = Calendar.getInstance().time
            expiryDate = today.addDays(-7)
        }

        return expiryDate
    }

    fun setExpirationDate(context: Context, date: Date) {
        encExpiry(date.time, context, expirationDate)
    }

    fun increaseRandomExpirationDate(context: Context, months: Int) {
        var today = Calendar.getInstance()

        var expDate = getExpirationDate(context);

        // Extends from whichever is later, now or the current expiry, so unexpired time is kept.
        // For example, with 10 days left and months = 1, the new expiry is the old expiry plus one
        // month.
        if (expDate < today.time) {
            expDate = today.time;
        }

        today.time = expDate
        today.add(Calendar.MONTH, months)

        val date = today.time

        setExpirationDate(context, date = date)
    }

    fun paidUp(context: Context, metadat: MetaData): Boolean {

        val daysRemaining = daysRemaininOnSubscription(context = context)

        var currentDbName = Utils.getBaseDatabaseName(metadat.seaArea.databasePrefix())

        val success: Boolean

        // Integer division truncates toward zero, so an expiry less than a day in the past still
        // gives 0 days and counts as paid.
        if (daysRemaining >= 0) {
            currentDbName = getCurrentYearDatabaseName(metadat.seaArea.databasePrefix())
            success = true
        } else {
            success = false
        }

        // The alias file is always rewritten: with the current-year name when paid, otherwise the
        // previous-year name.
        saveToFileEnc(context, currentDbNameAlias, currentDbName)

        return success

    }

    fun daysRemaininOnSubscription(context: Context): Int {
        val expiryDate = getExpirationDate(context)

        val d2 = Calendar.getInstance()

        val diff = expiryDate.time - d2.timeInMillis
        // Truncates toward zero. For example, 36 hours left gives 1 day.
        val days = (diff /  (1000 * 60 * 60 * 24)).toInt()

        return days
    }

    fun saveToFileEnc(context: Context, fileName: String, data: String) {

        try {

            val encodedData = encrypt(data)

            val fos: FileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)

            fos.write(encodedData.toByteArray())
            fos.close()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun readFromFileEnc(context: Context, fileName: String): String {
        // A missing or unreadable file gives an empty string.
        var dataToRead = ""
        try {

            val fis: FileInputStream = context.openFileInput(fileName)
            var temp = ""

            while (true) {
                val t = fis.read()
                if (t == -1) break
                temp += t.toChar()
            }

            dataToRead = decrypt(temp)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return dataToRead

    }

    @Throws(JSONException::class)
    fun getTideDataForDateJ(tideTable: JSONArray, date: String): JSONObject
    {
        // Falls back to the first row when no date matches, and the last matching row wins on
        // duplicates. An empty table throws JSONException.
        var result= tideTable.getJSONObject(0)

        for (index in 0 until tideTable.length()) {
            val item = tideTable.getJSONObject(index)

            if (item.getString("date") == date)
            {
                result = item
            }
        }

        return result

    }
    //====================================================================================================================


    fun buildCtsInfoHtml(): String {

        var info = """
    <html xmlns="http://www.w3.org/1999/xhtml">
   
     <head>
            <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
            <title>Course to Steer</title>
            <style>
            div.a {
	                text-align: center;
                    text-decoration: underline;
                    color: blue;
                }
            </style>
            <style type="text/css">
            #green{
            color:green;
            }
            </style>
               <style type="text/css">
            #blue{
            color:blue;
            }
            </style>
          
            <style="background-color:transparent">
    </head>
    <body>
                <div class="a">
                  Course to Steer </br>
                </div>
                </br>
                
                In order to calculate a course to steer, this information is required:
                </br></br>
                <li> Tidal stream, set and rate </li>
                <li> Track and boat speed </li>
                </br>
                Use vectors to enter this data..
                </br>
                <div class="a">
                    </br>
                     <img src = "cts_vectors.png" width="200" align="center" valign="center">
                </div>
                </br></br>
                <p>
                <span id="blue"><u> Tidal stream: set and rate:</u></br></br></span>
                Drag the boat icon <span id="green">A</span> to your current position
                </br></br>
                Drag the dividers icon <span id="green">B</span>, to align the stream vector (<span id="green">A-B</span>) to the nearest stream arrow on the chart. 
                </br>
                Adjust the length of this vector until the correct stream rate is shown.
                <div class="a">
                     <img src = "cts_data1.png" width="200" align="center" valign="center">
                     </br>
                </div>
                
                <p>
                <span id="blue">
                <u> Course over ground and boat speed:</u>
                </span>
                </p>
                <p>
                Drag the intersect icon <span id="green">C</span>, to align the track vector (<span id="green">A-C</span>) to your desired ground track.
                </br>Without changing the track, adjust this icon again in order to edit the length of (<span id="green">B-C</span>) until the correct boat speed is shown
                </p>
                <div class="a">
                     <img src = "cts_data2.png" width="200" align="center" valign="center">
                </div>
                </br></br>
                <div class="a">
                   
                    Read off the computed CTS and G/s
                   
                    </br></br>
                </div>
                <div class="a">
                     <img src = "cts_data3.png" width="200" align="center" valign="center">
                </div>
                <p>
                <li>Apply local magnetic variation and leeway to arrive at compass course to steer</li>

                <li>When in between Springs and Neaps, use the Rate Tool to get the interpolated stream rate</li>

                <li>if input data is invalid, CTS & G/s displays as ’N/A’</li>

                <li>CTS is only valid for the duration of the tidal hour</li>
                
                 <li>Use slider to adjust unit scale, for easier use</li>
                </p>
                
                
    </body>
    </html>
 
    """

        return info

    }
}
