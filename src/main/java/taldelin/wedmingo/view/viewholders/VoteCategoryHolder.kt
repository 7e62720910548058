/*
 * Binds one vote category to a row. An enabled category loads its storage image into a circular
 * thumbnail and shows its title. A disabled one shows a local placeholder drawable and the
 * placeholder text.
 */
package taldelin.wedmingo.view.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.storage.FirebaseStorage
import taldelin.wedmingo.R
import taldelin.wedmingo.models.VoteCategory
import taldelin.wedmingo.view.main.GlideApp

class VoteCategoryHolder(itemView: View): RecyclerView.ViewHolder(itemView){

    var title: TextView = itemView.findViewById(R.id.vote_category_title)
    var thumb: ImageView = itemView.findViewById(R.id.vote_category_thumbnail)

    fun bind(category: VoteCategory){
        // With enabled null the method returns before touching either view, so the row keeps
        // whatever it last showed.
        if (category.enabled == null)
            return

        if (category.enabled!!){
            // The image field is read with !!, so an enabled category with a null image makes bind
            // throw. The string is resolved as a storage URL.
            GlideApp.with(itemView)
                .load(FirebaseStorage.getInstance().getReferenceFromUrl(category.image!!))
                .centerCrop()
                .circleCrop()
                .into(thumb)

            title.text = category.title
        }
        else{
            GlideApp.with(itemView)
                .load(ContextCompat.getDrawable(itemView.context, R.drawable.vote_disabled))
                .centerCrop()
                .circleCrop()
                .into(thumb)

            title.text = category.placeholder
        }



    }

}
