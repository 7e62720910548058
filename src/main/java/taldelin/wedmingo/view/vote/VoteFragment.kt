/*
 * Lists the vote choices of the shared VoteViewModel and turns a tap on a row into a vote. Two
 * LiveData observers push the choice list and the selected choice id into VoteChoicesAdapter. Each
 * change redraws the whole list. The view model is fetched with the activity as scope, so it is
 * the instance the hosting activity filled with ids.
 */
package taldelin.wedmingo.view.vote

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
import taldelin.wedmingo.models.VoteChoice
import taldelin.wedmingo.view.adapters.VoteChoicesAdapter
import taldelin.wedmingo.viewmodels.VoteViewModel

class VoteFragment : Fragment(), RecyclerItemClickListener.OnItemClickListener {

    private lateinit var viewModel: VoteViewModel
    private lateinit var adapter: VoteChoicesAdapter

    companion object {
        fun newInstance() = VoteFragment()
        private val TAG = VoteFragment::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vote, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts with an empty selection and no choices until the observers deliver
        // data.
        adapter = VoteChoicesAdapter("", listOf())
        viewModel = ViewModelProviders.of(activity!!).get(VoteViewModel::class.java)

        // The fragment is the lifecycle owner of both observers, and null updates are ignored.
        viewModel.voteChoices.observe(this, object: Observer<List<VoteChoice>>{
            override fun onChanged(choices: List<VoteChoice>?) {
                if (choices == null)
                    return
                adapter.choices = choices
                adapter.notifyDataSetChanged()

            }
        })

        viewModel.selectedChoice.observe(this, object: Observer<String>{
            override fun onChanged(choiceId: String?) {
                if (choiceId == null)
                    return
                adapter.selectedChoice = choiceId
                adapter.notifyDataSetChanged()
            }
        })

        // Row taps go through RecyclerItemClickListener, which calls onItemClick with the tapped
        // position.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vote_items).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vote_items).addOnItemTouchListener(RecyclerItemClickListener(context!!, this))
        requireView().findViewById<RecyclerView>(R.id.recyclerview_vote_items).adapter = adapter
    }

    override fun onItemClick(view: View, position: Int) {
        // If the adapter has no choice list the tap is ignored. Otherwise the tapped choice's id
        // goes to vote.
        val choice = adapter.choices?.get(position) ?: return
        viewModel.vote(choice.id)
    }
}
