/*
 * Shows one avatar choice: bind puts the given drawable resource into the image view, which is
 * looked up once when the holder is created.
 */
package taldelin.wedmingo.view.viewholders

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import taldelin.wedmingo.R

class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{

	var imgAvatar: ImageView = itemView.findViewById(R.id.imgAvatar)

	@SuppressLint("SetTextI18n")
	fun bind(@DrawableRes resId:Int)
	{
		imgAvatar.setImageDrawable(ContextCompat.getDrawable(itemView.context, resId))
	}

}
