/*
 * Shows ParticipantUser items in item_attending_profile rows, creating one AttendingViewHolder per
 * row and binding it to the user at that position.
 */
package taldelin.wedmingo.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.view.viewholders.AttendingViewHolder

class AttendingAdapter(var users: List<ParticipantUser>?) : RecyclerView.Adapter<AttendingViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttendingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_attending_profile, parent, false)
        return AttendingViewHolder(view)
    }

    override fun onBindViewHolder(holder: AttendingViewHolder, position: Int) {
        // A null entry skips bind, so the row keeps whatever it last showed.
        users?.get(position)?.let {
            holder.bind(it)
        }
    }

    /**
     * A null users list counts as zero rows.
     */
    override fun getItemCount() = users?.size ?: 0
}
