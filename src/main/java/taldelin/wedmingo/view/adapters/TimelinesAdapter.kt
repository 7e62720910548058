/*
 * Shows EventTimeline steps as a vertical timeline. getItemViewType asks TimelineView for a type
 * from the position and total count, and onCreateViewHolder passes that type into each
 * TimeLineViewHolder. Binding then picks a marker and color by completed, and shows or hides the
 * time.
 */
package taldelin.wedmingo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.vipulasri.timelineview.TimelineView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.EventTimeline
import taldelin.wedmingo.view.viewholders.TimeLineViewHolder

class TimelinesAdapter(var timelines: List<EventTimeline>?) : RecyclerView.Adapter<TimeLineViewHolder>() {
    /**
     * Set in onCreateViewHolder and read with !! in onBindViewHolder, which relies on a holder
     * having been created first.
     */
    private var mContext: Context? = null
    private var mLayoutInflater: LayoutInflater? = null

    override fun getItemViewType(position: Int): Int {
        // Passing itemCount lets the first and last rows get a different type from the middle
        // ones.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        mContext = parent.context
        mLayoutInflater = LayoutInflater.from(mContext)
        val view = mLayoutInflater!!.inflate(R.layout.item_timeline, parent, false)
        return TimeLineViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        val timeLine = timelines!![position]

        // True gives the completed marker tinted text_pink; false gives the active marker tinted
        // white.
        if (timeLine.completed!!) {
            holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext!!, R.drawable.ic_marker_completed), ContextCompat.getColor(mContext!!, R.color.text_pink))
        } else {
            holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext!!, R.drawable.ic_marker_active), ContextCompat.getColor(mContext!!, R.color.white))
        }

        // An empty time sets the date view to GONE, so it takes no space in the row.
        if (timeLine.time != "") {
            holder.mDate.visibility = View.VISIBLE
            holder.mDate.text = timeLine.time
        } else {
            holder.mDate.visibility = View.GONE
        }

        holder.mTitle.text = timeLine.title
    }

    override fun getItemCount(): Int {
        return timelines?.size ?: 0
    }
}
