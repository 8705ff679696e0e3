/*
 * Draws a tidal vector triangle. The set (tide) vector runs from start to end. When isCtsTool is
 * set, it also draws a course-to-steer vector from end to next, a ground vector from next back to
 * start, and an arc around end. calcPoints turns each side's pixel length into a speed by dividing
 * by scaleFactor, and it sets the arc radius and side midpoints. It must run after the points
 * change so that radius and the rounded speeds match what onDraw draws.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class CompassView(context: Context?, attrs: AttributeSet) : View(context, attrs) {
    var startX = 0f
    var startY = 0f
    var endX = 0f
    var endY = 0f
    var isCtsTool = false
    var isSetTool = false

    private var tideRate = 0.0
    var tideRate_rnd = 0.0

    var cts = 0.0

    var nextX = 0f
    var nextY = 0f

    private var grndSpeed = 0.0
    var grndSpeed_rnd = 0.0

    private var boatSpeed = 0.0
    var boatSpeed_rnd = 0.0

    var radius = 0.0
    var midPoint1 = Point(0, 0)
    var midPoint2 = Point(0, 0)
    var midPoint3 = Point(0, 0)

    var isValidAngles = true
    /**
     * Pixels per unit of speed: a 90 px side gives 90 / 60 = 1.5.
     */
    var scaleFactor: Double = 60.0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.isAntiAlias = true
        paint.color = if (isSetTool) Color.MAGENTA else Color.parseColor("#5ac8fa")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f

        // draw set vector
        canvas.drawLine(startX, startY, endX, endY, paint)

        // In set-only mode just the tide vector is drawn.
        if (!isCtsTool) return

        // draw cts vector
        paint.color = Color.MAGENTA
        canvas.drawLine(endX, endY, nextX, nextY, paint)

        paint.color = Color.parseColor("#ff9500") //orange
        // draw sog vector
        canvas.drawLine(nextX, nextY, startX, startY, paint)

        // arc spans +/- 16 degrees either side of the course to steer
        val angleInDegrees = 16.0
        // For example, cts 45.4 rounds to 45, giving an arc from 29 to 61 degrees.
        val endAngle = cts.roundToInt() + angleInDegrees.roundToInt()
        val startAngle = cts.roundToInt() - angleInDegrees.roundToInt()

        // if a compass-style heading (rather than vector angle)
        // - subtract 90 deg for compass rose rotation
        val offset = 90

        val path = Path()
        // draw the arc only when the angles are valid
        if (isValidAngles)
        // Stepping by 5 from startAngle gives 7 samples (start+0 … start+30) over the 32-degree
        // span.
        for (angle in startAngle.. endAngle step 5) {
            val x = endX + radius * cos((angle-offset) * Math.PI / 180)
            val y = endY + radius * sin((angle-offset) * Math.PI / 180)

            // A NaN coordinate ends onDraw at once, leaving the arc drawn only up to the previous
            // sample.
            if (x.isNaN() || y.isNaN()) return

            // first time through move to the arc start and set the arc style
            if (angle == startAngle) {
                path.moveTo(x.toFloat(), y.toFloat())
                // thinner magenta line for the arc
                paint.strokeWidth = 2f
                paint.color = Color.MAGENTA
            }
            // lineto (x,y)
            path.lineTo(x.toFloat(), y.toFloat())
            // Drawing inside the loop repaints the growing path each step; the final image is the
            // whole arc.
            canvas.drawPath(path, paint)
        }
    }

    fun calcPoints() {
        var x = endX - startX
        var y = endY - startY

        // Pythagorus
        var lenSqr = x*x + y*y
        var len = Math.sqrt(lenSqr.toDouble()).toFloat()
        // tideRate is the start→end length in scaleFactor units.
        tideRate = Math.max(len.toDouble() / scaleFactor, 0.0)

        x = nextX - startX
        y = nextY - startY

        // Pythagorus
        lenSqr = x*x + y*y
        len = Math.sqrt(lenSqr.toDouble()).toFloat()
        grndSpeed = Math.max(len.toDouble() / scaleFactor, 0.0)

        x = nextX - endX
        y = nextY - endY

        // Pythagorus
        lenSqr = x*x + y*y
        len = Math.sqrt(lenSqr.toDouble()).toFloat()
        boatSpeed = Math.max(len.toDouble() / scaleFactor, 0.0)

        // round to 1 dp
        tideRate_rnd = (tideRate * 10.0).roundToInt() / 10.0
        grndSpeed_rnd = (grndSpeed * 10.0).roundToInt() / 10.0
        boatSpeed_rnd = (boatSpeed * 10.0).roundToInt() / 10.0

        // Multiplying back gives the end→next length in pixels, so the arc centred on end passes
        // through the tip of the course-to-steer vector.
        radius = boatSpeed * scaleFactor

        // Coordinates are truncated to ints before the midpoints are taken.
        this.midPoint1 = getMidPointOfPath(Point(startX.toInt(), startY.toInt()), Point(endX.toInt(), endY.toInt()))
        this.midPoint2 = getMidPointOfPath(Point(endX.toInt(), endY.toInt()), Point(nextX.toInt(), nextY.toInt()))
        this.midPoint3 = getMidPointOfPath(Point(startX.toInt(), startY.toInt()), Point(nextX.toInt(), nextY.toInt()))
    }

    private fun getMidPointOfPath(pt1: Point, pt2: Point) : Point {
        val midPt = Point(0, 0)
        midPt.x = pt1.x + (pt2.x - pt1.x) / 2
        // Integer division truncates toward zero: (0,0) and (5,9) give x = 0 + 2 = 2 and y = 9 +
        // (-9/2) = 9 - 4 = 5.
        midPt.y = pt2.y + (pt1.y - pt2.y) / 2
        return midPt
    }
}
