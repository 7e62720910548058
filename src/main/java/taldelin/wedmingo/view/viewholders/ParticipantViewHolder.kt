/*
 * Fills one participant row with a circular profile picture and a name. Each is shown only when
 * the user marked it visible; otherwise a placeholder logo or empty text is used. Both views are
 * looked up on each bind. Every path writes both views, so reused rows never show stale data.
 */
package taldelin.wedmingo.view.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import taldelin.wedmingo.R
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.view.main.GlideApp

class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
	fun bind(user: ParticipantUser)
	{
		val imgProfile: ImageView = itemView.findViewById(R.id.imgProfile)
		// visible == true treats a null flag as hidden.
		if ((user.profileImage != null) && (user.profileImage!!.visible == true))
		{
			if (!user.profileImage!!.value.isNullOrEmpty())
			{
				// getReferenceFromUrl throws IllegalArgumentException if the stored string is not
				// a valid Storage URL.
				val reference = FirebaseStorage.getInstance().getReferenceFromUrl(user.profileImage!!.value!!)
				// The error drawable replaces a failed download with the logo.
				GlideApp.with(itemView)
					.load(reference)
					.thumbnail(0.1f) // low res item
					.error(R.drawable.logo_trans_bg_128)
					.centerInside()
					.circleCrop()
					.into(imgProfile)
			}
			else
			{
				userHasNoProfileImage(imgProfile)
			}
		}
		else
		{
			userHasNoProfileImage(imgProfile)
		}
		val txtName: TextView = itemView.findViewById(R.id.txtName)
		if ((user.displayName != null) && (user.displayName!!.visible == true))
		{
			// The elvis operator turns a null visible value into empty text.
			txtName.text = user.displayName!!.value ?: ""
		}
		else
		{
			txtName.text = ""
		}
	}

	private fun userHasNoProfileImage(imgProfile: ImageView)
	{
		val options = RequestOptions()
			.placeholder(R.drawable.logo_trans_bg_128)
		// Requesting the unloadable empty string replaces any earlier load on this view and leaves
		// the placeholder shown.
		GlideApp.with(itemView)
			.load("")
			.apply(options)
			.circleCrop()
			.into(imgProfile)
	}
}
