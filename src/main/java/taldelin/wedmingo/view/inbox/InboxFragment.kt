/*
 * Shows inbox messages in a list fed by a view model shared with the host activity, and turns a
 * tap on a message into marking it read and opening a screen chosen by its action. onViewCreated
 * starts the adapter empty, then observes the message list to refresh the adapter and the empty
 * label, and wires the RecyclerView. onItemClick reads from the adapter's current list, so taps
 * only act on messages the observer has delivered.
 */
package taldelin.wedmingo.view.inbox

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.RecyclerItemClickListener
import taldelin.wedmingo.models.InboxMessage
import taldelin.wedmingo.view.adapters.InboxAdapter
import taldelin.wedmingo.view.eventdetail.EventDetailActivity
import taldelin.wedmingo.view.feedback.FeedbackActivity
import taldelin.wedmingo.view.player.VideoPlayerActivity
import taldelin.wedmingo.viewmodels.InboxViewModel

class InboxFragment : Fragment(), RecyclerItemClickListener.OnItemClickListener  {

    /**
     * Both fields are set in onViewCreated, and onItemClick relies on them being set by then.
     */
    private lateinit var adapter: InboxAdapter
    private lateinit var viewModel: InboxViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_inbox, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = InboxAdapter(emptyList())
        // Scoping to the activity shares one view model with anything else in that activity and
        // keeps it across fragment view recreation; activity!! throws if the fragment is detached.
        viewModel = ViewModelProviders.of(activity!!).get(InboxViewModel::class.java)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so
        // requireView inside the observer has a view to return.
        viewModel.messages.observe(viewLifecycleOwner, Observer {
            adapter.messages = it
            adapter.notifyDataSetChanged()
            // A null or empty list shows the empty label; INVISIBLE hides the label but keeps its
            // layout space.
            if (it != null && !it.isEmpty()) {
                requireView().findViewById<TextView>(R.id.inbox_empty).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.inbox_empty).visibility = View.VISIBLE
            }
        })
        requireView().findViewById<RecyclerView>(R.id.inbox_recyclerview).layoutManager= LinearLayoutManager(activity)
        // The listener reports the tapped adapter position back to onItemClick.
        requireView().findViewById<RecyclerView>(R.id.inbox_recyclerview).addOnItemTouchListener(RecyclerItemClickListener(requireContext(), this))
        requireView().findViewById<RecyclerView>(R.id.inbox_recyclerview).adapter = adapter

    }

    override fun onItemClick(view: View, position: Int) {
        // If the adapter's list is null, msg is null and the tap does nothing.
        val msg: InboxMessage? = adapter.messages?.get(position)
        if (msg != null) {
            // Every tapped message is marked read, including those whose action matches no branch
            // below.
            viewModel.markAsRead(msg)
            when (msg.action) {
                "video" -> {
                    val playerIntent = Intent(activity, VideoPlayerActivity::class.java)
                    playerIntent.putExtra("VIDEO_URL", msg.video)
                    playerIntent.putExtra("VIDEO_THUMBNAIL_URL", msg.thumbVideo)
                    startActivity(playerIntent)
                }
                "feedback" -> {
                    val feedbackIntent = Intent(activity, FeedbackActivity::class.java)
                    startActivity(feedbackIntent)
                }
                "event" -> {
                    val intent = Intent(activity, EventDetailActivity::class.java)
                    intent.putExtra("EVENT_ID", msg.event)
                    // Only the event id is known here, so the name extra is sent empty.
                    intent.putExtra("EVENT_NAME", "")
                    startActivity(intent)
                }
                "map" -> {
                    // Geo URI with a labelled pin, opened in Google Maps
                    val gmmIntentUri = Uri.parse("geo:0,0?q=${msg.latitude},${msg.longitude}(${Uri.encode(msg.routename ?: "")})")
                    // For example, latitude 1.5, longitude 2.5 and a null routename give
                    // geo:0,0?q=1.5,2.5() with an empty label.
                    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                    mapIntent.setPackage("com.google.android.apps.maps")
                    startActivity(mapIntent)
                }
            }
        }
    }

    companion object {
        private val TAG = InboxFragment::class.java.simpleName

        fun newInstance(): InboxFragment {
            return InboxFragment()
        }
    }
}
