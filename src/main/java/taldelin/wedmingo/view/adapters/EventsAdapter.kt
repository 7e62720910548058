/*
 * Lists EventDetail items in item_event rows, binding each holder with its event and the adapter's
 * userId.
 */
package taldelin.wedmingo.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.view.viewholders.EventViewHolder

class EventsAdapter(var events: List<EventDetail>?, var userId: String?) : RecyclerView.Adapter<EventViewHolder>() {
    override fun getItemCount(): Int {
        return events?.size ?: 0
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        events?.get(position)?.let {
            // userId is read at bind time, so changing it only reaches rows bound afterwards
            // unless the adapter is notified.
            holder.bind(it, userId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false)
        return EventViewHolder(view)
    }
}
