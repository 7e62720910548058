// Stand-in for Timeline-View's TimelineView (com.github.vipulasri:timelineview, not served here): a
// vertical timeline cell drawing its marker and the lines above and below it.
package com.github.vipulasri.timelineview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class TimelineView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    companion object {
        private const val NORMAL = 0
        private const val BEGIN = 1
        private const val END = 2
        private const val ONLY_ONE = 3

        /** The first row has no line above its marker, the last none below, a single row neither. */
        @JvmStatic
        fun getTimeLineViewType(position: Int, totalSize: Int) = when {
            totalSize == 1 -> ONLY_ONE
            position == 0 -> BEGIN
            position == totalSize - 1 -> END
            else -> NORMAL
        }
    }

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 2 * density }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private var marker: Drawable? = null
    private var lineAbove = true
    private var lineBelow = true

    fun initLine(viewType: Int) {
        lineAbove = viewType == NORMAL || viewType == END
        lineBelow = viewType == NORMAL || viewType == BEGIN
        invalidate()
    }

    /** The marker drawable, tinted with the colour; a plain circle of the colour when there is none. */
    fun setMarker(marker: Drawable?, color: Int) {
        this.marker = marker?.mutate()?.apply { setTint(color) }
        markerPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = width / 2f
        val y = height / 2f
        val radius = 12 * density
        if (lineAbove) canvas.drawLine(x, 0f, x, y - radius, linePaint)
        if (lineBelow) canvas.drawLine(x, y + radius, x, height.toFloat(), linePaint)
        marker?.run {
            setBounds((x - radius).toInt(), (y - radius).toInt(), (x + radius).toInt(), (y + radius).toInt())
            draw(canvas)
        } ?: canvas.drawCircle(x, y, radius, markerPaint)
    }
}
