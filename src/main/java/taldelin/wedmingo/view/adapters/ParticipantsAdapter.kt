/*
 * Shows ParticipantUser items in item_participant rows; it uses the same model as AttendingAdapter
 * but a different layout and holder.
 */
package taldelin.wedmingo.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.view.viewholders.ParticipantViewHolder

class ParticipantsAdapter(var participants: List<ParticipantUser>?) : RecyclerView.Adapter<ParticipantViewHolder>() {
    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder is not called while participants is
        // null.
        return participants?.size ?: 0
    }

    override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
        participants?.get(position)?.let {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_participant, parent, false)
        return ParticipantViewHolder(view)
    }
}
