/*
 * Binds one vote choice to a row: its title, its vote count, an optional circular thumbnail loaded
 * from storage, and a check mark. The check mark is visible only when the choice's id equals the
 * selected choice id passed in.
 */
package taldelin.wedmingo.view.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.storage.FirebaseStorage
import taldelin.wedmingo.R
import taldelin.wedmingo.models.VoteChoice
import taldelin.wedmingo.view.main.GlideApp

class VoteChoiceViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
    var thumb: ImageView = itemView.findViewById(R.id.vote_item_thumbnail)
    var title: TextView = itemView.findViewById(R.id.vote_item_title)
    var count : TextView = itemView.findViewById(R.id.vote_item_count)
    var check : TextView = itemView.findViewById(R.id.vote_item_check)

    fun bind(choice: VoteChoice, selectedChoice: String){
        title.text = choice.title ?: ""
        // When voteCount is null, the count view is not written, so a reused row keeps its earlier
        // text.
        if (choice.voteCount != null)
            count.text = choice.voteCount.toString()
        val image = choice.image
        // A null or empty image skips loading, and thumb then keeps whatever it last displayed.
        if (image != null && image.isNotEmpty())
            GlideApp.with(itemView)
                .load(FirebaseStorage.getInstance().getReferenceFromUrl(image))
                .centerCrop()
                .circleCrop()
                .into(thumb)

        if (choice.id == selectedChoice)
            check.visibility = View.VISIBLE
        else
            check.visibility = View.INVISIBLE

    }
}
