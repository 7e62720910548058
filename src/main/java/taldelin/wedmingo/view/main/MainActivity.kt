/*
 * The main screen: a fullscreen layout with a navigation drawer, the events list fragment in its
 * container, and a notification channel on Android O and later. Two view models drive the screen.
 * The profile stream fills the drawer header, or sends the user to sign-in once it emits null. The
 * unread-count stream sets the inbox menu title and the badge on the drawer toggle. Drawer items
 * open the inbox or sign out, and tapping the header's profile section opens privacy settings.
 */
package taldelin.wedmingo.view.main

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.firebase.ui.auth.AuthUI
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.storage.FirebaseStorage
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import kotlinx.android.synthetic.main.activity_main.*
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.isFirebaseStorage
import taldelin.wedmingo.models.WedmingoUser
import taldelin.wedmingo.view.auth.AuthActivity
import taldelin.wedmingo.view.events.EventsFragment
import taldelin.wedmingo.view.inbox.InboxActivity
import taldelin.wedmingo.view.privacy.PrivacyActivity
import taldelin.wedmingo.viewmodels.InboxViewModel
import taldelin.wedmingo.viewmodels.MainViewModel

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

	companion object {
		private val TAG = MainActivity::class.java.simpleName
	}

	private lateinit var viewModel: MainViewModel
	private lateinit var inboxVM: InboxViewModel

	@SuppressLint("SetTextI18n")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                WindowManager.LayoutParams.FLAG_FULLSCREEN)
		setContentView(R.layout.activity_main)

		// On recreation the fragment manager restores the existing fragment, so replacing it again
		// would discard that restored instance.
		if (savedInstanceState == null) {
			supportFragmentManager.beginTransaction()
					.replace(R.id.events_container, EventsFragment.newInstance())
					.commitNow()
		}

		// NotificationChannel exists only from API 26. Re-creating a channel with the same id on
		// every launch does not duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channelId = getString(R.string.default_notification_channel_id)
			val channelName = getString(R.string.default_notification_channel_name)
			val notificationManager = getSystemService(NotificationManager::class.java)
			notificationManager?.createNotificationChannel(NotificationChannel(channelId,
			                                                                   channelName,
			                                                                   NotificationManager.IMPORTANCE_LOW))
		}


        val toolbar: Toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)

		// setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
		supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		supportActionBar!!.setDisplayShowTitleEnabled(false)

		val toggle = BadgeDrawerToggle(this, drawer_layout, toolbar,
		                               R.string.navigation_drawer_open,
		                               R.string.navigation_drawer_close)

		drawer_layout.addDrawerListener(toggle)
		// The badge stays hidden until the unread-count observer reports a positive number.
		toggle.isBadgeEnabled = false
		// Aligns the toggle icon with the drawer's current open or closed state.
		toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

		nav_view.menu.findItem(R.id.nav_inbox).icon =
				IconDrawable(this, FontAwesomeIcons.fa_envelope_o)
						.colorRes(R.color.wedmingoPrimary)
						.actionBarSize()

		nav_view.menu.findItem(R.id.nav_logout).icon =
				IconDrawable(this, FontAwesomeIcons.fa_sign_out)
						.colorRes(R.color.wedmingoPrimary)
						.actionBarSize()

		// Fixed label shown in the drawer header.
		nav_view.getHeaderView(0).findViewById<TextView>(
				R.id.txtVersion).text = "v2.0.8"

        nav_view.getHeaderView(0).findViewById<ConstraintLayout>(R.id.profile_section).setOnClickListener(this)
		/**
		 * View model for User Profile
		 */

		viewModel = ViewModelProviders.of(this)
				.get(MainViewModel::class.java)
		// A null profile means no signed-in user. The flags reuse an AuthActivity already in the
		// task and clear the activities above it. finish() keeps Back from returning to this
		// screen.
		viewModel.userProfile.observe(this, Observer {
			if (it == null) {
				// Redirect to AuthActivity
				val intent = Intent(this, AuthActivity::class.java)
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				startActivity(intent)
				finish()
			} else {
				populateProfile(it)
			}
		})
		/**
		 * View model for Inbox Management
		 */
		inboxVM = ViewModelProviders.of(this)
				.get(InboxViewModel::class.java)
		inboxVM.messages
		// Menu position 0 is treated as the inbox entry. For example, a count of 3 gives the title
		// "Inbox (3)" and the badge text "3", while null or 0 restores "Inbox" and hides the
		// badge.
		inboxVM.numberOfUnreadMessages().observe(this, Observer {
			if (it == null || it == 0) {
				nav_view.menu.getItem(0).title = "Inbox"
				toggle.isBadgeEnabled = false
				toggle.badgeText = "0"
			} else {
				var menuItem = nav_view.menu.getItem(0)
				menuItem.title = "Inbox ($it)"
				toggle.isBadgeEnabled = true
				toggle.badgeText = "$it"
			}
		})
	}

	/**
	 * Only the header's profile section is handled. It opens privacy settings with the scope extra
	 * set to "Global".
	 */
	override fun onClick(v: View?) {
		if (v == null) {
			return
		}
		when (v.id) {
			R.id.profile_section -> {
				val intent = Intent(this, PrivacyActivity::class.java)
				intent.putExtra("PRIVACY_SETTINGS_SCOPE", "Global")
				startActivity(intent)
			}
			else -> {
			}
		}
	}

	/**
	 * When the drawer is open, Back closes it instead of leaving the activity.
	 */
	override fun onBackPressed() {
		if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
			drawer_layout.closeDrawer(GravityCompat.START)
		} else {
			super.onBackPressed()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.main, menu)
		return true
	}

	/**
	 * Every selection closes the drawer and returns true, so the item is shown as selected.
	 */
	override fun onNavigationItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.nav_inbox -> {
				startActivity(Intent(this, InboxActivity::class.java))
			}
			R.id.nav_logout -> {
				// Inbox listeners are cleared before sign-out starts. On success the result is
				// only logged; on failure the user sees a snackbar.
				inboxVM.clearListeners()
				AuthUI.getInstance()
						.signOut(this)
						.addOnCompleteListener {
							if (it.isSuccessful) {
								Log.i(TAG, "User signed out")
							} else {
								showSnackbar(R.string.logout_failed)
							}
						}
			}
		}

		drawer_layout.closeDrawer(GravityCompat.START)
		return true
	}

	/**
	 * A null user leaves the header unchanged. A missing email is set INVISIBLE rather than GONE,
	 * so the header keeps its layout space. A null image returns early and leaves whatever picture
	 * was already loaded.
	 */
	@MainThread
	private fun populateProfile(user: WedmingoUser?) {
		if (user == null) {
			return
		}
		var nameText =
				nav_view.getHeaderView(0).findViewById<TextView>(R.id.txtDisplayName)
		nameText.text = user.displayName

		var emailText =
				nav_view.getHeaderView(0).findViewById<TextView>(R.id.txtEmail)
		if (user.email.isNullOrEmpty()) {
			emailText.visibility = View.INVISIBLE
		} else {
			emailText.visibility = View.VISIBLE
			emailText.text = user.email
		}

		if (user.profileImage == null) {
			return
		}
		var profileView =
				nav_view.getHeaderView(0).findViewById<ImageView>(R.id.imgProfilePicture)

		// Storage URLs are loaded through a StorageReference; any other URL is passed to Glide as
		// is. Both paths show a tenth-size preview first and fall back to the anonymous-user icon
		// on error.
		if (isFirebaseStorage(user.profileImage.toString())) {
			val storageRef =
					FirebaseStorage.getInstance().getReferenceFromUrl(user.profileImage.toString())
			GlideApp.with(this)
					.load(storageRef)
					.thumbnail(0.1f)
					.error(R.drawable.ic_anon_user)
					.fitCenter()
					.circleCrop()
					.into(profileView)
		} else {
			GlideApp.with(this)
					.load(user.profileImage)
					.thumbnail(0.1f)
					.error(R.drawable.ic_anon_user)
					.fitCenter()
					.circleCrop()
					.into(profileView)
		}
	}

	@MainThread
	private fun showSnackbar(@StringRes errorMessageRes: Int) {
		// The snackbar anchors to the drawer view and stays up for the long duration.
		Snackbar.make(nav_view, errorMessageRes, Snackbar.LENGTH_LONG).show()
	}
}
