/*
 * Shows the user's answer for the selected event and a short list of attending participants, and
 * lets the user change the answer and their guest count. The fragment and its host activity share
 * a SelectedEventViewModel. Changes to its attending data flow through updateUI, which highlights
 * the chosen answer, opens the guest panel for "yes" and fills in the count. Changes to its
 * participants data refill the list. Answer buttons call updateAttending at once, while the plus
 * and minus buttons only change the shown count until the edit toggle is closed. Tapping a
 * participant, or the "more" text, opens another activity and passes the event id.
 */
package taldelin.wedmingo.view.eventdetail

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.github.aakira.expandablelayout.ExpandableRelativeLayout
import com.joanzapata.iconify.widget.IconTextView

import taldelin.wedmingo.R
import taldelin.wedmingo.commons.RecyclerItemClickListener
import taldelin.wedmingo.models.ParticipantUser
import taldelin.wedmingo.view.adapters.ParticipantsAdapter
import taldelin.wedmingo.view.attending.AttendingActivity
import taldelin.wedmingo.view.profile.ProfileActivity
import taldelin.wedmingo.viewmodels.SelectedEventViewModel

class EventDetailAttendingFragment : Fragment(), View.OnClickListener, RecyclerItemClickListener.OnItemClickListener {

    /**
     * Created in onViewCreated before the observers and the click listener are attached, so both
     * can use it.
     */
    private lateinit var adapter: ParticipantsAdapter
    companion object {
        fun newInstance() = EventDetailAttendingFragment()
    }

    private lateinit var viewModel: SelectedEventViewModel
    /**
     * Latest attending value from the view model; while it is null, updateUI does nothing.
     */
    private var participantUser: ParticipantUser? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_event_attending, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup adapter
        adapter = ParticipantsAdapter(listOf())

        // Scoped to the host activity, so this fragment reads the same instance that the activity
        // and its other fragments get.
        viewModel = ViewModelProviders.of(activity!!).get(SelectedEventViewModel::class.java)

        // Each emission replaces the stored user and redraws; a null value is stored and updateUI
        // then returns early.
        viewModel.attending.observe(this, Observer<ParticipantUser> { user ->
            // update status of participant when data changes
            participantUser = user
            updateUI()
        })

        viewModel.participants.observe(this, Observer<List<ParticipantUser>> {
            if (it == null) return@Observer
            // Only "yes" answers are listed, at most the first 20 in list order. For example, 30
            // yes answers show 20 rows, and the rest are reached through txtMoreParticipants.
            adapter.participants = it.filter { u -> u.choice == "yes" }.take(20)
            adapter.notifyDataSetChanged()
        })

        // setup recycle view
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerviewParticipants)
        recyclerView.setHasFixedSize(true)
        // Taps on rows come back to onItemClick with the row's adapter position.
        recyclerView.addOnItemTouchListener(RecyclerItemClickListener(context!!, this))
        recyclerView.adapter = adapter

        // setup buttons
        requireView().findViewById<Button>(R.id.btnAttendingYes).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAttendingNo).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAttendingMaybe).setOnClickListener(this)
        requireView().findViewById<IconTextView>(R.id.btnEditGuests).setOnClickListener(this)
        requireView().findViewById<IconTextView>(R.id.btnDecreaseGuests).setOnClickListener(this)
        requireView().findViewById<IconTextView>(R.id.btnIncreaseGuests).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.txtMoreParticipants).setOnClickListener(this)
    }

    override fun onItemClick(view: View, position: Int) {
        // The position indexes the filtered list the adapter holds, so it matches the tapped row.
        // If that list is null, the tap does nothing.
        val item = adapter.participants?.get(position)
        if (item != null) {
            val i = Intent(activity, ProfileActivity::class.java)
            i.putExtra("USER_ID", item.id)
            i.putExtra("EVENT_ID", viewModel.eventId)
            startActivity(i)
        }
    }

    /**
     * Lets onClick set literal text on the edit button.
     */
    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnAttendingYes -> viewModel.updateAttending("yes")
            R.id.btnAttendingNo -> viewModel.updateAttending("no")
            R.id.btnAttendingMaybe -> viewModel.updateAttending("maybe")
            // The view's tag holds the edit state. "edit" means the stepper is showing, so this
            // tap saves and hides it. Any other tag, including none, shows the stepper.
            R.id.btnEditGuests -> {
                val btn = requireView().findViewById<IconTextView>(R.id.btnEditGuests)
                if (btn.tag == "edit") {
                    btn.text = "{fa-pencil}"
                    btn.tag = "view"
                    requireView().findViewById<IconTextView>(R.id.btnDecreaseGuests).visibility = View.INVISIBLE
                    requireView().findViewById<IconTextView>(R.id.btnIncreaseGuests).visibility = View.INVISIBLE

                    val txt = requireView().findViewById<TextView>(R.id.txtNoOfPeople)
                    // Text that is not a number, or is zero or less, becomes 1, so the saved count
                    // is at least 1. Saving a count also sets the answer to "yes".
                    var guests = txt.text.toString().toIntOrNull()
                    if (guests == null || guests <= 0)
                        guests = 1

                    viewModel.updateAttending("yes", guests)
                } else {
                    btn.text = "{fa-check}"
                    btn.tag = "edit"
                    requireView().findViewById<IconTextView>(R.id.btnDecreaseGuests).visibility = View.VISIBLE
                    requireView().findViewById<IconTextView>(R.id.btnIncreaseGuests).visibility = View.VISIBLE
                }
            }
            R.id.btnDecreaseGuests -> {
                val txt = requireView().findViewById<TextView>(R.id.txtNoOfPeople)
                var guests = txt.text.toString().toIntOrNull()
                // A count that cannot be read is taken as 1 before stepping.
                guests = if (guests == null) 1 else guests
                guests = guests - 1
                // Clamps at 1. For example, "3" becomes 2, "1" becomes 0 and then 1, and
                // unreadable text also ends at 1.
                if (guests <= 0)
                    guests = 1
                txt.text = guests.toString()
                updateButtonBackground(guests)
            }
            R.id.btnIncreaseGuests -> {
                val txt = requireView().findViewById<TextView>(R.id.txtNoOfPeople)
                var guests = txt.text.toString().toIntOrNull()
                guests = if (guests == null) 1 else guests
                guests = guests + 1
                // Clamps at 20. For example, "20" becomes 21 and then 20, and unreadable text
                // becomes 2.
                if (guests > 20)
                    guests = 20
                txt.text = guests.toString()
                updateButtonBackground(guests)
            }
            R.id.txtMoreParticipants -> {
                val i = Intent(activity, AttendingActivity::class.java)
                i.putExtra("EVENT_ID", viewModel.eventId)
                startActivity(i)
            }
        }
    }

    /**
     * Grays out the button at whichever end cannot move further. At 1 the minus button is gray, at
     * 20 the plus button is gray, and between them both are pink. These bounds match the clamps in
     * onClick.
     */
    private fun updateButtonBackground(guests: Int) {
        // update buttons
        when {
            guests <= 1 -> {
                requireView().findViewById<IconTextView>(R.id.btnDecreaseGuests)
                    .background = resources.getDrawable(R.drawable.circle_gray, null)
                requireView().findViewById<IconTextView>(R.id.btnIncreaseGuests)
                    .background = resources.getDrawable(R.drawable.circle_pink, null)
            }
            guests >= 20 -> {
                requireView().findViewById<IconTextView>(R.id.btnDecreaseGuests)
                    .background = resources.getDrawable(R.drawable.circle_pink, null)
                requireView().findViewById<IconTextView>(R.id.btnIncreaseGuests)
                    .background = resources.getDrawable(R.drawable.circle_gray, null)
            }
            else -> {
                requireView().findViewById<IconTextView>(R.id.btnDecreaseGuests)
                    .background = resources.getDrawable(R.drawable.circle_pink, null)
                requireView().findViewById<IconTextView>(R.id.btnIncreaseGuests)
                    .background = resources.getDrawable(R.drawable.circle_pink, null)
            }
        }
    }

    @MainThread
    private fun updateUI() {
        // A local copy, so the null check holds for the rest of the method.
        val participantUser = this.participantUser ?: return
        // A null choice skips all highlighting, but the guest count below is still filled in.
        participantUser.choice?.let {
            // highlight proper option
            if (it == "yes") {
                requireView().findViewById<Button>(R.id.btnAttendingYes)
                    .background = resources.getDrawable(R.drawable.circle_pink, null)
                requireView().findViewById<ExpandableRelativeLayout>(R.id.expandableNoOfPeople)
                    .expand()
            } else {
                requireView().findViewById<Button>(R.id.btnAttendingYes)
                    .background = resources.getDrawable(R.drawable.circle_white_with_pink_border, null)
                requireView().findViewById<ExpandableRelativeLayout>(R.id.expandableNoOfPeople)
                    .collapse()
            }
            // Each answer button is checked on its own, so exactly one is pink for "yes", "no" or
            // "maybe", and none for any other value.
            if (it == "no")
                requireView().findViewById<Button>(R.id.btnAttendingNo)
                    .background = resources.getDrawable(R.drawable.circle_pink, null)
            else
                requireView().findViewById<Button>(R.id.btnAttendingNo)
                    .background = resources.getDrawable(R.drawable.circle_white_with_pink_border, null)

            if (it == "maybe")
                requireView().findViewById<Button>(R.id.btnAttendingMaybe)
                    .background = resources.getDrawable(R.drawable.circle_pink, null)
            else
                requireView().findViewById<Button>(R.id.btnAttendingMaybe)
                    .background = resources.getDrawable(R.drawable.circle_white_with_pink_border, null)
        }
        // show proper number of guests
        val txt = requireView().findViewById<TextView>(R.id.txtNoOfPeople)
        // Uses the model's guest count when there is one, otherwise shows 1.
        if (participantUser.guests != null) {
            txt.text = participantUser.guests.toString()
        } else
            txt.text = "1"

        // Reads back the text just written so the stepper colours match the shown count; toInt
        // throws if that text is not a whole number.
        updateButtonBackground(requireView().findViewById<TextView>(R.id.txtNoOfPeople).text.toString().toInt())
    }


}
