/*
 * Reports single taps on RecyclerView rows as item clicks, passing the row view and its adapter
 * position. The listener sees each touch first and feeds it to a GestureDetector. It always
 * returns false, so scrolling and the rows' own touch handling carry on unchanged.
 */
package taldelin.wedmingo.commons

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerItemClickListener(context: Context, private val mListener: OnItemClickListener?) :
    RecyclerView.OnItemTouchListener {

    private val mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

        // Only this override returns true, so the detector reports true just for the up event that
        // ends a single tap.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    })

    override fun onInterceptTouchEvent(view: RecyclerView, e: MotionEvent): Boolean {
        val childView = view.findChildViewUnder(e.x, e.y)
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter
            // is updating, and that value is passed on unchanged.
            mListener.onItemClick(childView, view.getChildAdapterPosition(childView))
        }
        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    override fun onTouchEvent(view: RecyclerView, motionEvent: MotionEvent) {}

    interface OnItemClickListener {

        fun onItemClick(view: View, position: Int)
    }
}
