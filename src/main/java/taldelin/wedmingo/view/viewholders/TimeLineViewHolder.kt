/*
 * Holds the date text, title text and timeline marker of one timeline row, and sets up the
 * marker's line once, from the view type that the adapter passes in when it creates the holder.
 */
package taldelin.wedmingo.view.viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.vipulasri.timelineview.TimelineView
import taldelin.wedmingo.R

class TimeLineViewHolder(itemView: View, viewType: Int): RecyclerView.ViewHolder(itemView) {
    var mDate: TextView = itemView.findViewById(R.id.text_timeline_date)
    var mTitle: TextView = itemView.findViewById(R.id.text_timeline_title)
    var mTimelineView: TimelineView = itemView.findViewById(R.id.time_marker)

    init {
        mTimelineView.initLine(viewType)
    }
}
