/*
 * Lists the user's events and lets them open one or join a new one. The adapter and tap handling
 * are built in onViewCreated, before onActivityCreated gets EventsViewModel and observes its event
 * list and join status, so the list observer always has an adapter to write into. Joining goes
 * through Firebase Dynamic Links: a link in the host activity's launch intent, or in the result of
 * JoinEventActivity, is resolved and handed to the view model. The view model's status string then
 * comes back here and is shown as a top snackbar.
 */
package taldelin.wedmingo.view.events

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidadvance.topsnackbar.TSnackbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.appinvite.FirebaseAppInvite
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.RecyclerItemClickListener
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.view.adapters.EventsAdapter
import taldelin.wedmingo.view.eventdetail.EventDetailActivity
import taldelin.wedmingo.viewmodels.EventsViewModel

class EventsFragment : Fragment(), RecyclerItemClickListener.OnItemClickListener {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var adapter: EventsAdapter
    private lateinit var viewModel: EventsViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_events, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(EventsViewModel::class.java)
        // Each new list replaces the adapter's list outright and redraws every row; a null list is
        // passed to the adapter as is.
        viewModel.userEvents.observe(this, object : Observer<List<EventDetail>> {
            override fun onChanged(events: List<EventDetail>?) {
                adapter.events = events
                adapter.notifyDataSetChanged()
            }
        })
        viewModel.eventJoiningStatus.observe(this, object : Observer<String>{
            override fun onChanged(status: String?) {
                // For example, "event_joined||Summer Party" splits into key "event_joined" and
                // name "Summer Party", so the snackbar shows the events_joined text followed by
                // "Summer Party". With no "||" the name is empty. An unknown key leaves the
                // message empty, so no snackbar appears.
                status?.let {
                    // Status has the form "key||eventName"
                    val statuses = status.split("||")
                    val messageKey = statuses[0]
                    val eventName = if(statuses.size > 1){ statuses[1]} else { "" }

                    var message = ""
                    when(messageKey) {
                        "user_not_signed_in" -> message = getString(R.string.events_login_to_join)
                        "event_joined" -> message = "${getString(R.string.events_joined)} $eventName"
                        "event_joining_failed" -> message = getString(R.string.events_joining_failed)
                        "event_joining_success" -> message = "${getString(R.string.events_joining_success)} $eventName"
                    }
                    if(message.isNotEmpty()) showTopSnackbar(message)
                }
            }
        })
    }

    override fun onItemClick(view: View, position: Int) {
        // A null list gives a null event, so the tap opens nothing.
        val selectedEvent : EventDetail? = adapter.events?.get(position)

        if (selectedEvent != null) {
            val intent = Intent(activity, EventDetailActivity::class.java)
            // EventDetailActivity reads the event's id and name under these two extra keys.
            intent.putExtra("EVENT_ID", selectedEvent.id)
            intent.putExtra("EVENT_NAME", selectedEvent.name)
            startActivity(intent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty and gets the current user's uid, which is null when nobody is
        // signed in; the observer fills the list later.
        adapter = EventsAdapter(emptyList(), FirebaseAuth.getInstance().currentUser?.uid)

        mRecyclerView = view.findViewById<RecyclerView>(R.id.recyclerview_events)
        mRecyclerView.adapter = adapter
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        val context: Context = this.context!!
        // Taps on rows are routed to this fragment's onItemClick with the tapped position.
        mRecyclerView.addOnItemTouchListener(RecyclerItemClickListener (context, this))

        val fab = view.findViewById<FloatingActionButton>(R.id.fab)

        val fontIcon = IconDrawable(activity, FontAwesomeIcons.fa_plus)
        fontIcon.colorRes(R.color.white)

        // A mini button gets a smaller 18dp icon, drawn centred rather than scaled.
        if (fab.size == FloatingActionButton.SIZE_MINI) {
            fontIcon.sizeDp(18)
            fab.scaleType = ImageView.ScaleType.CENTER
        }

        fab.setImageDrawable(fontIcon)

        fab.setOnClickListener {
            val intent = Intent(activity, JoinEventActivity::class.java)
            // The join screen's result comes back to onActivityResult under the QR_CODE request
            // code.
            startActivityForResult(intent, QR_CODE)
        }

        val auth = FirebaseAuth.getInstance()
        // The launch intent is checked for a link only when a user is signed in, so an invite link
        // opened while signed out is not acted on here.
        if (auth.currentUser != null) {
            checkDynamicLinks(activity?.intent)
        }
    }

    @MainThread
    private fun showTopSnackbar(message: String) {
        view?.let {
            // An indefinite snackbar stays until its dismiss action is tapped.
            val snackbar = TSnackbar.make(it, message, TSnackbar.LENGTH_INDEFINITE)
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.setAction(getString(R.string.events_joining_status_dismiss)) {
                snackbar.dismiss()
            }
            val snackbarView = snackbar.view
            val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            snackbar.show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when(requestCode) {
            QR_CODE -> {
                if(resultCode == Activity.RESULT_OK) {
                    // The returned data intent is resolved as a dynamic link; cancelled or other
                    // results are ignored.
                    checkDynamicLinks(data)
                }
            }
        }
    }

    private fun checkDynamicLinks(intent : Intent?){
        if(intent != null) {
            // Resolution is asynchronous, so the listeners run later. On success the data is null
            // when the intent holds no link, and a failure is only logged.
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener { pendingDynamicLinkData ->
                    if (pendingDynamicLinkData != null) {
                        val deepLink: Uri? = pendingDynamicLinkData.link
                        Log.d(TAG, "checkDynamicLinks: deepLink: $deepLink")

                        // The invitation id is only logged and plays no part in joining.
                        val invite = FirebaseAppInvite.getInvitation(pendingDynamicLinkData)
                        if (invite != null) {
                            val invitationId = invite.getInvitationId()
                            Log.d(TAG, "checkDynamicLinks: invitationId: $invitationId")
                        }

                        // The outcome of joining is reported back through the eventJoiningStatus
                        // observer.
                        viewModel.joinEventFromDeepLink(deepLink!!)
                    } else {
                        Log.d(TAG, "checkDynamicLinks: no data")
                    }
                }
                .addOnFailureListener { e -> Log.w(TAG, "checkDynamicLinks:onFailure", e) }
        }
    }

    companion object {
        val TAG: String = EventsFragment::class.java.simpleName
        /**
         * This request code ties the join screen's result to the branch in onActivityResult.
         */
        private val QR_CODE = 1
        fun newInstance(): EventsFragment {
            return EventsFragment()
        }
    }
}
