/*
 * Shows VoteCategory items in item_vote_category rows, with one VoteCategoryHolder per row bound
 * to the category at its position.
 */
package taldelin.wedmingo.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.VoteCategory
import taldelin.wedmingo.view.viewholders.VoteCategoryHolder

/**
 * RecyclerView adapter to handle list of VoteCategory
 */
class VoteCategoryAdapter(var categories: List<VoteCategory>?) : RecyclerView.Adapter<VoteCategoryHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoteCategoryHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vote_category, parent, false)
        return VoteCategoryHolder(view)
    }

    override fun onBindViewHolder(holder: VoteCategoryHolder, position: Int) {
        categories?.get(position)?.let {
            holder.bind(it)
        }
    }

    /**
     * A null categories list shows no rows.
     */
    override fun getItemCount() = categories?.size ?: 0
}
