/*
 * Lists the vote categories of the selected event and opens VoteActivity for a tapped category.
 * Categories come from the activity-scoped SelectedEventViewModel's voteCategories LiveData, and
 * each non-null update replaces the adapter's whole list. The adapter is created empty and
 * attached to the RecyclerView inside onViewCreated, so rows appear as soon as the first list
 * arrives. A tap reports the row position, which is looked up in the adapter's current list to
 * build the intent extras.
 */
package taldelin.wedmingo.view.eventdetail

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.RecyclerItemClickListener
import taldelin.wedmingo.models.VoteCategory
import taldelin.wedmingo.view.adapters.VoteCategoryAdapter
import taldelin.wedmingo.view.vote.VoteActivity
import taldelin.wedmingo.viewmodels.SelectedEventViewModel

class EventDetailVoteCategoriesFragment: Fragment(), RecyclerItemClickListener.OnItemClickListener {

    companion object {
        private val TAG: String = EventDetailVoteCategoriesFragment::class.java.simpleName

        fun newInstance(): EventDetailVoteCategoriesFragment {
            return EventDetailVoteCategoriesFragment()
        }
    }

    private lateinit var adapter: VoteCategoryAdapter
    private lateinit var viewModel: SelectedEventViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_vote_categories, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Vote categories adapter
        adapter = VoteCategoryAdapter(listOf())
        //Listen to live data
        activity!!.let {
            viewModel = ViewModelProviders.of(it).get(SelectedEventViewModel::class.java)
            viewModel.voteCategories.observe(this, object : Observer<List<VoteCategory>> {

                override fun onChanged(voteCategories: List<VoteCategory>?) {
                    // Null updates are ignored; notifyDataSetChanged rebinds every row because the
                    // whole list is swapped rather than edited.
                    voteCategories?.run {
                        adapter.categories = this
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        }
        //Recycler setup and click listener
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vote_categories).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vote_categories).layoutManager =
            LinearLayoutManager(activity)
        // Taps are detected through an item touch listener that calls onItemClick on this fragment
        // with the touched row's position.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vote_categories).addOnItemTouchListener(
            RecyclerItemClickListener(requireContext(), this)
        )
    }

    override fun onItemClick(view: View, position: Int) {
        // The position indexes the adapter's current list; if categories is null, nothing is
        // launched.
        adapter.categories?.get(position)?.run {
            val intent = Intent(requireActivity(), VoteActivity::class.java)
            // These plain string keys must match the ones VoteActivity reads; the event id comes
            // from the shared view model rather than from the category.
            intent.putExtra("EVENT_ID", viewModel.eventId)
            intent.putExtra("CATEGORY_ID", id)
            intent.putExtra("CATEGORY_NAME", title)
            startActivity(intent)
        }
    }
}
