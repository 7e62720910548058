package taldelin.wedmingo.view.avatar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import taldelin.wedmingo.R
import taldelin.wedmingo.view.ToolbarActivity
import taldelin.wedmingo.commons.BundleKeys
import taldelin.wedmingo.commons.RecyclerItemClickListener
import taldelin.wedmingo.view.adapters.AvatarAdapter

/**
 * Shows the avatars in a grid. A tap finishes with RESULT_OK and the avatar's drawable id in
 * BundleKeys.AVATAR.
 */
class AvatarPickerActivity : ToolbarActivity(R.layout.activity_avatar_picker), RecyclerItemClickListener.OnItemClickListener {

    private val adapter = AvatarAdapter(listOf(R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3, R.drawable.avatar_4))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview_avatars)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.addOnItemTouchListener(RecyclerItemClickListener(this, this))
        recyclerView.adapter = adapter
    }

    override fun onItemClick(view: View, position: Int) {
        // The position is NO_POSITION while a row is being removed; such taps are ignored.
        val avatar = adapter.avatars?.getOrNull(position) ?: return
        setResult(Activity.RESULT_OK, Intent().putExtra(BundleKeys.AVATAR, avatar))
        finish()
    }
}
