package taldelin.wedmingo.view.avatar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.BundleKeys
import taldelin.wedmingo.commons.RecyclerItemClickListener
import taldelin.wedmingo.view.adapters.AvatarAdapter

/**
 * Shows the avatars in a grid. A tap finishes with RESULT_OK and the avatar's drawable id in
 * BundleKeys.AVATAR.
 */
class AvatarPickerActivity : AppCompatActivity(), RecyclerItemClickListener.OnItemClickListener {

    private val adapter = AvatarAdapter(listOf(R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3, R.drawable.avatar_4))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_avatar_picker)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
