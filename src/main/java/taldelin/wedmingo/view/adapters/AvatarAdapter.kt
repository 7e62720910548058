/*
 * Shows avatar ids in item_avatar rows, passing each Int to AvatarViewHolder.bind; a null list
 * shows no rows.
 */
package taldelin.wedmingo.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import taldelin.wedmingo.R
import taldelin.wedmingo.view.viewholders.AvatarViewHolder

/**
 * RecyclerView adapter to handle list of avatar ids
 */
class AvatarAdapter(var avatars: List<Int>?) : RecyclerView.Adapter<AvatarViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_avatar, parent, false)
        return AvatarViewHolder(view)
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        // List<Int> holds no null elements, so this let only guards against a null avatars list.
        avatars?.get(position)?.let {
            holder.bind(it)
        }
    }

    override fun getItemCount() = avatars?.size ?: 0
}
