// Stand-in for the crystal-range-seekbar library, which no registry reached here serves: only the
// members that the app calls. A real two-thumb slider: dragging a thumb reports (min, max) to the
// change listener, releasing it reports them to the final-value listener, and apply() places the
// thumbs at their start values and reports them.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

fun interface OnRangeSeekbarChangeListener {
    fun valueChanged(minValue: Number, maxValue: Number)
}

fun interface OnRangeSeekbarFinalValueListener {
    fun finalValue(minValue: Number, maxValue: Number)
}

/**
 * Range, start values and colours given as XML attributes are ignored in this stub, which starts
 * at 0 to 100 and paints fixed grey and teal; the library reads them from its styled attributes.
 */
class CrystalRangeSeekbar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var absoluteMin = 0f
    private var absoluteMax = 100f
    private var minStart = 0f
    private var maxStart = 100f
    private var selectedMin = 0f
    private var selectedMax = 100f
    private var draggingMin = true
    private var changeListener: OnRangeSeekbarChangeListener? = null
    private var finalListener: OnRangeSeekbarFinalValueListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbRadius get() = height / 3f

    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener) {
        changeListener = listener
    }

    fun setOnRangeSeekbarFinalValueListener(listener: OnRangeSeekbarFinalValueListener) {
        finalListener = listener
    }

    fun setMinValue(value: Float) = apply { absoluteMin = value }

    fun setMaxValue(value: Float) = apply { absoluteMax = value }

    fun setMinStartValue(value: Float) = apply { minStart = value }

    fun setMaxStartValue(value: Float) = apply { maxStart = value }

    fun apply() {
        selectedMin = minStart.coerceIn(absoluteMin, absoluteMax)
        selectedMax = maxStart.coerceIn(selectedMin, absoluteMax)
        invalidate()
        changeListener?.valueChanged(selectedMin, selectedMax)
    }

    private fun xOf(value: Float) = thumbRadius + (width - 2 * thumbRadius) * (value - absoluteMin) / (absoluteMax - absoluteMin)

    private fun valueOf(x: Float) =
        (absoluteMin + (x - thumbRadius) / (width - 2 * thumbRadius) * (absoluteMax - absoluteMin)).coerceIn(absoluteMin, absoluteMax)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> draggingMin = abs(event.x - xOf(selectedMin)) <= abs(event.x - xOf(selectedMax))
            MotionEvent.ACTION_MOVE -> {
                if (draggingMin) selectedMin = valueOf(event.x).coerceAtMost(selectedMax)
                else selectedMax = valueOf(event.x).coerceAtLeast(selectedMin)
                invalidate()
                changeListener?.valueChanged(selectedMin, selectedMax)
            }
            MotionEvent.ACTION_UP -> finalListener?.finalValue(selectedMin, selectedMax)
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        paint.strokeWidth = thumbRadius / 3
        paint.color = Color.LTGRAY
        canvas.drawLine(thumbRadius, y, width - thumbRadius, y, paint)
        paint.color = Color.parseColor("#008080")
        canvas.drawLine(xOf(selectedMin), y, xOf(selectedMax), y, paint)
        canvas.drawCircle(xOf(selectedMin), y, thumbRadius, paint)
        canvas.drawCircle(xOf(selectedMax), y, thumbRadius, paint)
    }
}
