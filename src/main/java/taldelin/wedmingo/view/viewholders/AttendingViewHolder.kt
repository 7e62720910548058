/*
 * Fills one attendee row with a circular profile picture and a display name. The picture loads
 * from Firebase Storage through Glide, and the name is set, but each appears only when its visible
 * flag is true. bind looks up both views on every call. Each branch writes both the image and the
 * name, so a reused row keeps nothing from its previous user.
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

class AttendingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
	fun bind(user: ParticipantUser)
	{
		val imgProfile: ImageView = itemView.findViewById(R.id.imgProfile)
		// A null visible flag fails == true, so it counts as hidden just like false.
		if ((user.profileImage != null) && (user.profileImage!!.visible == true))
		{
			if (!user.profileImage!!.value.isNullOrEmpty())
			{
				val reference = FirebaseStorage.getInstance().getReferenceFromUrl(user.profileImage!!.value!!)
				// thumbnail(0.1f) first shows a tenth-size copy, and error swaps in the logo if
				// the download fails.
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
			// A visible name whose value is null still shows as empty text.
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
		// A new request on imgProfile replaces any load still aimed at this reused view; the
		// empty-string model cannot load, so the placeholder logo stays.
		GlideApp.with(itemView)
			.load("")
			.apply(options)
			.circleCrop()
			.into(imgProfile)
	}
}
