/*
 * Swaps the toggle's arrow drawable for a subclass that paints a text badge over the arrow.
 * Setting isBadgeEnabled or badgeText invalidates that drawable. Its draw method then reads both
 * properties through the inner-class link, so it repaints the badge or leaves the plain arrow.
 */
package taldelin.wedmingo.view.main

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

/**
 * A drawer toggle whose icon shows badgeText in a small red circle while isBadgeEnabled is true.
 */
class BadgeDrawerToggle(
    activity: Activity,
    drawerLayout: DrawerLayout,
    toolbar: Toolbar,
    @StringRes openDrawerContentDescRes: Int,
    @StringRes closeDrawerContentDescRes: Int
) : ActionBarDrawerToggle(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes) {

    private val badgeDrawable = BadgeDrawerArrowDrawable(toolbar.context)

    var isBadgeEnabled: Boolean = false
        set(value) {
            field = value
            badgeDrawable.invalidateSelf()
        }

    var badgeText: String? = null
        set(value) {
            field = value
            badgeDrawable.invalidateSelf()
        }

    init {
        // The toggle draws this instance from now on, and it is the same one both setters
        // invalidate.
        drawerArrowDrawable = badgeDrawable
    }

    private inner class BadgeDrawerArrowDrawable(context: Context) : DrawerArrowDrawable(context) {

        private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }

        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }

        /**
         * Draws the arrow, then the badge in the top right corner of the icon.
         */
        override fun draw(canvas: Canvas) {
            super.draw(canvas)
            val text = badgeText
            // Nothing extra is painted for null or empty text, even while enabled. So
            // isBadgeEnabled set to true with badgeText "" shows just the arrow.
            if (!isBadgeEnabled || text.isNullOrEmpty()) return

            // For 48 by 48 bounds at the origin, the radius is 14.4, the centre is (33.6, 14.4)
            // and the text size is 18.72.
            val radius = minOf(bounds.width(), bounds.height()) * 0.3f
            val cx = bounds.right - radius
            val cy = bounds.top + radius
            canvas.drawCircle(cx, cy, radius, circlePaint)
            textPaint.textSize = radius * 1.3f
            // Centres the text vertically on the circle.
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
        }
    }
}
