/*
 * Hosts the voting screen full screen and without a title bar, and adds VoteFragment on first
 * creation. It copies the event id and category id from the intent into the activity-scoped
 * VoteViewModel, which the fragment reads as the same instance. The toolbar's up button closes the
 * activity.
 */
package taldelin.wedmingo.view.vote

import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import taldelin.wedmingo.R
import taldelin.wedmingo.viewmodels.VoteViewModel

class VoteActivity : AppCompatActivity() {

    private lateinit var viewModel: VoteViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_vote)
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only when there is no saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, VoteFragment.newInstance())
                .commitNow()
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProviders.of(this).get(VoteViewModel::class.java)
        // Both id extras are unwrapped with !!, so starting this activity without EVENT_ID or
        // CATEGORY_ID throws.
        viewModel.eventId = intent.getStringExtra("EVENT_ID")!!
        viewModel.voteCategoryId = intent.getStringExtra("CATEGORY_ID")!!
        title = intent.getStringExtra("CATEGORY_NAME")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId){
            android.R.id.home -> {finish(); true}
            else -> super.onOptionsItemSelected(item)
        }
    }
}
