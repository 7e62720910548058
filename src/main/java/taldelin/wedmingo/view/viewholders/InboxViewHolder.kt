/*
 * Fills one inbox row: an unread marker, an optional thumbnail, the title and body, and an action
 * icon picked from the message's action. Thumbnails load from Firebase Storage through Glide.
 * Feedback, map and video messages without a thumbnail show the app logo, and other messages
 * without one hide the image.
 */
package taldelin.wedmingo.view.viewholders

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.storage.FirebaseStorage
import com.joanzapata.iconify.widget.IconTextView
import taldelin.wedmingo.R
import taldelin.wedmingo.models.InboxMessage
import taldelin.wedmingo.view.main.GlideApp

class InboxViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
	var thumb: ImageView = itemView.findViewById(R.id.inbox_thumb)
	var icon: IconTextView = itemView.findViewById(R.id.message_icon)
	var messageIconBg: RelativeLayout = itemView.findViewById(R.id.message_icon_bg)
	var readLed: TextView = itemView.findViewById(R.id.read_led)
	var title: TextView = itemView.findViewById(R.id.inbox_title)
	var body: TextView = itemView.findViewById(R.id.inbox_body)

	@SuppressLint("SetTextI18n")
	fun bind(message: InboxMessage)
	{
		// The single letter gives the marker text to size around; its colour always matches the
		// background, so it is never seen.
		readLed.text = "t"
		// A null isRead counts as unread and lights the marker.
		if (message.isRead == true)
		{
			readLed.setBackgroundColor(Color.TRANSPARENT)
			readLed.setTextColor(Color.TRANSPARENT)
		}
		else
		{
			readLed.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.wedmingoPrimary))
			readLed.setTextColor(ContextCompat.getColor(itemView.context, R.color.wedmingoPrimary))
		}
		// This check is case-sensitive, while the icon choice below ignores case. For example,
		// action "Map" with no thumbnail hides the image but still gets the globe icon.
		if (message.thumbnail.isNullOrEmpty() && (message.action == "feedback" || message.action == "map" || message.action == "video"))
		{
			thumb.visibility = View.VISIBLE
			thumb.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.logo_trans_bg))
		}
		else if (!message.thumbnail.isNullOrEmpty())
		{
			thumb.visibility = View.VISIBLE
			val reference = FirebaseStorage.getInstance().getReferenceFromUrl(message.thumbnail!!)
			GlideApp.with(itemView)
				.load(reference)
				.centerCrop()
				.into(thumb)
		}
		else
		{
			thumb.visibility = View.GONE
		}
		title.text = message.title
		body.text = message.detail
		// The icon is shown by default and hidden only in the else branch, so a reused row is
		// reset each bind.
		icon.visibility = View.VISIBLE
		messageIconBg.visibility = View.VISIBLE

		// equals with ignoreCase true matches any letter case; a null action falls to else.
		when
		{
			"map".equals(message.action, true)      -> icon.text = "{fa-globe}"
			"video".equals(message.action, true)    -> icon.text = "{fa-play-circle}"
			"feedback".equals(message.action, true) -> icon.text = "{fa-paper-plane}"
			else                                    ->
			{
				icon.visibility = View.GONE
				messageIconBg.visibility = View.GONE
			}
		}
	}
}
