/*
 * Shows InboxMessage items in item_inbox rows, creating an InboxViewHolder per row and binding the
 * message at each position.
 */
package taldelin.wedmingo.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.InboxMessage
import taldelin.wedmingo.view.viewholders.InboxViewHolder

/**
 * RecyclerView adapter to handle list of InboxMessage
 */
class InboxAdapter(var messages: List<InboxMessage>?) : RecyclerView.Adapter<InboxViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InboxViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inbox, parent, false)
        return InboxViewHolder(view)
    }

    override fun onBindViewHolder(holder: InboxViewHolder, position: Int) {
        messages?.get(position)?.let {
            holder.bind(it)
        }
    }

    /**
     * A null messages list gives zero rows; after the list is replaced, RecyclerView reads this
     * count again only once it is notified.
     */
    override fun getItemCount() = messages?.size ?: 0

}
