/*
 * Shows the users attending one event in a vertical list. The event id comes from the host
 * activity's intent and is handed to an AttendingViewModel shared at activity scope. Its
 * attendedUsers data is observed: each update swaps the adapter's list and toggles a status text
 * between loading, none and hidden. Tapping a row opens ProfileActivity for that user, carrying
 * the same event id.
 */
package taldelin.wedmingo.view.attending

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.RecyclerItemClickListener
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.view.adapters.AttendingAdapter
import taldelin.wedmingo.view.profile.ProfileActivity
import taldelin.wedmingo.viewmodels.AttendingViewModel

class AttendingFragment : Fragment(), RecyclerItemClickListener.OnItemClickListener {

    companion object {
        private val TAG = AttendingFragment::class.java.simpleName
        fun newInstance(): AttendingFragment {
            return AttendingFragment()
        }
    }

    private lateinit var adapter: AttendingAdapter
    private var eventId : String? = null
    private lateinit var viewModel: AttendingViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_attending, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the host intent has no EVENT_ID, nothing is observed and the list stays empty without
        // any loading text.
        eventId = activity?.intent?.getStringExtra("EVENT_ID")

        // Starting with an empty list lets the RecyclerView get its adapter before any data
        // arrives.
        adapter = AttendingAdapter(emptyList<ParticipantUser>())

        // Scoping to the activity means other fragments in the same activity get this same view
        // model instance.
        viewModel = ViewModelProviders.of(activity!!).get(AttendingViewModel::class.java)

        if(eventId != null){
            // The id is set on the view model before attendedUsers is observed.
            viewModel.eventId = eventId!!

            requireView().findViewById<TextView>(R.id.attending_empty).text = getString(R.string.attending_loading)
            // Each emission replaces the adapter's whole list and redraws it. A null or empty
            // result shows the "none" text; otherwise the text is hidden but keeps its space.
            viewModel.attendedUsers.observe(this, Observer {
                users -> run{
                    adapter.users = users
                    adapter.notifyDataSetChanged()
                    if(users == null || users.isEmpty()){
                        requireView().findViewById<TextView>(R.id.attending_empty).text = getString(R.string.attending_none)
                        requireView().findViewById<TextView>(R.id.attending_empty).visibility = View.VISIBLE
                    }else{
                        requireView().findViewById<TextView>(R.id.attending_empty).visibility = View.INVISIBLE
                    }
                }
            })

        }

        // Recycler view
        requireView().findViewById<RecyclerView>(R.id.attending_recyclerview).hasFixedSize()
        requireView().findViewById<RecyclerView>(R.id.attending_recyclerview).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // Taps on rows are routed back to onItemClick below.
        requireView().findViewById<RecyclerView>(R.id.attending_recyclerview).addOnItemTouchListener(RecyclerItemClickListener(context!!, this))
        requireView().findViewById<RecyclerView>(R.id.attending_recyclerview).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.attending_recyclerview).addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
    }

    override fun onItemClick(view: View, position: Int) {
        // The position indexes the adapter's current list; with a null list nothing is opened.
        val user = adapter.users?.get(position)
        if (user != null) {
            val intent = Intent(activity, ProfileActivity::class.java).apply {
                putExtra(
                    "USER_ID",
                    user.id
                )
                // The event id is forwarded even when it is null.
                putExtra("EVENT_ID", eventId)
            }
            startActivity(intent)
        }
    }

}
