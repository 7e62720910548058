package taldelin.wedmingo.view.eventdetail

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import taldelin.wedmingo.R
import taldelin.wedmingo.view.ToolbarActivity
import taldelin.wedmingo.commons.BundleKeys
import taldelin.wedmingo.view.adapters.ViewPagerAdapter
import taldelin.wedmingo.view.dookdik.DookdikFragment
import taldelin.wedmingo.viewmodels.SelectedEventViewModel

/**
 * One event in five pages: home, attending, votes, map and dookdik. The pages share the
 * activity-scoped SelectedEventViewModel, whose eventId comes from the EVENT_ID extra.
 */
class EventDetailActivity : ToolbarActivity(R.layout.activity_event_detail) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(BundleKeys.EVENT_NAME)

        // EVENT_ID is a required extra. It must be set before any page reads the view model.
        val eventId = intent.getStringExtra(BundleKeys.EVENT_ID)!!
        ViewModelProviders.of(this).get(SelectedEventViewModel::class.java).eventId = eventId

        val dookdik = DookdikFragment.newInstance()
        dookdik.arguments = Bundle().apply { putString(BundleKeys.EVENT_ID, eventId) }

        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(EventDetailHomeFragment.newInstance())
        adapter.addFragment(EventDetailAttendingFragment.newInstance())
        adapter.addFragment(EventDetailVoteCategoriesFragment.newInstance())
        adapter.addFragment(EventDetailMapFragment.newInstance())
        adapter.addFragment(dookdik)

        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        // All five pages stay alive, so playing videos, the map and the GL view keep their state
        // when another page is shown.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = adapter

        val tabs = findViewById<TabLayout>(R.id.tabs)
        tabs.setupWithViewPager(viewPager)
        val icons = listOf(
            FontAwesomeIcons.fa_home,
            FontAwesomeIcons.fa_users,
            FontAwesomeIcons.fa_check_square_o,
            FontAwesomeIcons.fa_map_marker,
            FontAwesomeIcons.fa_camera
        )
        // White icons on the pink bar, the unselected ones dimmer (IconDrawable ignores tints).
        fun white(icon: FontAwesomeIcons) = IconDrawable(this, icon).colorRes(R.color.white).actionBarSize()
        icons.forEachIndexed { i, icon ->
            tabs.getTabAt(i)?.icon = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_selected), white(icon))
                addState(intArrayOf(), white(icon).alpha(140))
            }
        }
    }
}
