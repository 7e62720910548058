// Stand-in for TSnackbar (com.androidadvance:topsnackbar, not served here): Material's Snackbar,
// moved to the top of the screen, with the members the app calls.
package com.androidadvance.topsnackbar

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar

class TSnackbar private constructor(private val snackbar: Snackbar) {

    companion object {
        const val LENGTH_LONG = Snackbar.LENGTH_LONG
        const val LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE

        @JvmStatic
        fun make(view: View, text: CharSequence, duration: Int) = TSnackbar(Snackbar.make(view, text, duration))

        @JvmStatic
        fun make(view: View, @StringRes resId: Int, duration: Int) = TSnackbar(Snackbar.make(view, resId, duration))
    }

    init {
        // Material's layout puts the bar at the bottom of its parent; a top snackbar sits at the top.
        when (val params = snackbar.view.layoutParams) {
            is FrameLayout.LayoutParams -> params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            is CoordinatorLayout.LayoutParams -> params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
    }

    /** The snackbar's own view, holding Material's `snackbar_text` and action views. */
    val view: View
        get() = snackbar.view

    fun setAction(text: CharSequence, listener: View.OnClickListener) = apply { snackbar.setAction(text, listener) }

    fun setActionTextColor(color: Int) = apply { snackbar.setActionTextColor(color) }

    fun show() = snackbar.show()

    fun dismiss() = snackbar.dismiss()
}
