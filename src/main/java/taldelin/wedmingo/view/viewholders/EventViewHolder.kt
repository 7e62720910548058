/*
 * Fills one event card. While the event's executed value is null, the card shows only a spinner.
 * Otherwise it shows a ribbon, the start date split into day, month and year, bride and groom
 * lines, and two Storage images loaded by Glide. The views are looked up once per holder. Because
 * holders are reused, the executed branch clears or hides each field before applying the event's
 * optional values.
 */
package taldelin.wedmingo.view.viewholders

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.storage.FirebaseStorage
import com.joanzapata.iconify.widget.IconTextView
import java.text.SimpleDateFormat
import java.util.Locale
import jp.shts.android.library.TriangleLabelView
import taldelin.wedmingo.R
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.view.main.GlideApp

class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
{
	private val imgBackground = itemView.findViewById<ImageView>(R.id.event_background)
	private val imgLogo       = itemView.findViewById<ImageView>(R.id.event_logo)
	private val txtDay        = itemView.findViewById<TextView>(R.id.event_txt_day)
	private val txtMonth      = itemView.findViewById<TextView>(R.id.event_txt_month)
	private val txtYear       = itemView.findViewById<TextView>(R.id.event_txt_year)
	private val txtDesc1      = itemView.findViewById<TextView>(R.id.event_desc_txt_1)
	private val txtDesc2      = itemView.findViewById<TextView>(R.id.event_desc_txt_2)
	private val loading       = itemView.findViewById<IconTextView>(R.id.loading)
	private val ribbon        = itemView.findViewById<TriangleLabelView>(R.id.ribbon)

	@SuppressLint("SetTextI18n")
	fun bind(event: EventDetail, userId: String?)
	{
		val executed = event.executed
		// an event that has not been executed yet is still loading
		if (executed == null)
		{
			loading.visibility = View.VISIBLE
			// IconTextView renders this Iconify markup as a spinning icon.
			loading.text = "{fa-spinner spin}"
		}
		else
		{
			loading.visibility = View.GONE
			loading.text = ""
			val resources = itemView.resources
			// The ribbon is hidden first, so only demo or host events show it. The host check runs
			// second, so a demo event the user hosts shows the host label.
			ribbon.visibility = View.GONE
			if ((event.isDemo == true))
			{
				ribbon.visibility = View.VISIBLE
				ribbon.primaryText = resources.getString(R.string.ribbon_demo)
			}
			// With a null userId, contains looks for a null entry; == true turns a null result
			// into false.
			if ((event.hosts != null) && event.hosts?.contains(userId) == true)
			{
				ribbon.visibility = View.VISIBLE
				ribbon.primaryText = resources.getString(R.string.ribbon_host)
			}

			txtDay.text = ""
			txtMonth.text = ""
			txtYear.text = ""


			if ((event.schedule != null) && (event.schedule?.start != null))
			{
				var date = event.schedule!!.start
				// Locale.ENGLISH keeps the month abbreviation in English whatever the device
				// language. dd gives a zero-padded two-digit day.
				txtDay.text = SimpleDateFormat("dd", Locale.ENGLISH).format(date)
				txtMonth.text = SimpleDateFormat("MMM", Locale.ENGLISH).format(date)
				txtYear.text = SimpleDateFormat("yyyy", Locale.ENGLISH).format(date)

			}

			if (event.bride.isNullOrEmpty())
			{
				txtDesc1.text = ""
			}
			else
			{
				val format = resources.getString(R.string.bride_format)
				// String.format fills the resource pattern using the device's default locale.
				txtDesc1.text = String.format(format, event.bride)
			}
			if (event.groom.isNullOrEmpty())
			{
				txtDesc2.text = ""
			}
			else
			{
				val format = resources.getString(R.string.groom_format)
				txtDesc2.text = String.format(format, event.groom)
			}

			if (!event.thumbnailImage.isNullOrEmpty())
			{
				val reference = FirebaseStorage.getInstance().getReferenceFromUrl(event.thumbnailImage!!)
				GlideApp.with(itemView)
					.load(reference)
					.centerCrop()
					.into(imgBackground)
			}
			else
			{
				// A reused row drops the previous event's picture.
				GlideApp.with(itemView).clear(imgBackground)
			}

			if (!event.logoImage.isNullOrEmpty())
			{
				val reference = FirebaseStorage.getInstance().getReferenceFromUrl(event.logoImage!!)
				GlideApp.with(itemView)
					.load(reference)
					.centerInside()
					.into(imgLogo)
			}
			else
			{
				// Clearing cancels any pending load and removes the previous event's logo.
				GlideApp.with(itemView).clear(imgLogo)
			}
		}
	}
}
