/*
 * Shows VoteChoice options in item_vote rows and passes each holder its choice plus
 * selectedChoice, so every row sees the same current selection.
 */
package taldelin.wedmingo.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.VoteChoice
import taldelin.wedmingo.view.viewholders.VoteChoiceViewHolder

/**
 * RecyclerView adapter to handle list of VoteChoice
 */
class VoteChoicesAdapter(var selectedChoice: String, var choices: List<VoteChoice>?) : RecyclerView.Adapter<VoteChoiceViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoteChoiceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vote, parent, false)
        return VoteChoiceViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoteChoiceViewHolder, position: Int) {
        choices?.get(position)?.let {
            // selectedChoice is read at bind time; after it changes, rows already on screen keep
            // the old value until they are bound again.
            holder.bind(it, selectedChoice)
        }
    }

    override fun getItemCount() = choices?.size ?: 0
}
