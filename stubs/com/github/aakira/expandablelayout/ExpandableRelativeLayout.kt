// Stand-in for ExpandableLayout's ExpandableRelativeLayout (com.github.aakira:expandable-layout, not
// served here): a RelativeLayout that expands and collapses by showing or hiding itself, at once.
package com.github.aakira.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class ExpandableRelativeLayout(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    init {
        // Layouts start it collapsed with app:ael_expanded="false".
        if (attrs?.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "ael_expanded", true) == false) {
            visibility = GONE
        }
    }

    val isExpanded: Boolean
        get() = visibility != GONE

    fun expand() {
        visibility = VISIBLE
    }

    fun collapse() {
        visibility = GONE
    }

    fun toggle() = if (isExpanded) collapse() else expand()
}
