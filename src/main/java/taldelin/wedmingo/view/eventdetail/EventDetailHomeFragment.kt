/*
 * Shows one event's detail screen, filling images, texts, a timeline list and two optional videos
 * from the EventDetail held by the activity-scoped SelectedEventViewModel. Each non-null value the
 * view model emits is stored and pushed to the views by updateUI, which also runs on every
 * onStart. updateUI resets every video control to hidden and creates an ExoPlayer only for a video
 * whose URL is non-empty. All taps except the privacy row go through the single onClick, which
 * dispatches on the view id to expand rows or drive the highlight and theme players, and pauses
 * one video when the other starts. Both players are released and nulled in onStop, so the next
 * updateUI builds fresh ones.
 */
package taldelin.wedmingo.view.eventdetail

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.aakira.expandablelayout.ExpandableRelativeLayout
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.firebase.storage.FirebaseStorage
import com.joanzapata.iconify.widget.IconTextView

import taldelin.wedmingo.R
import taldelin.wedmingo.models.EventDetail
import taldelin.wedmingo.view.adapters.TimelinesAdapter
import taldelin.wedmingo.view.main.GlideApp
import taldelin.wedmingo.view.player.VideoPlayerListener
import taldelin.wedmingo.view.privacy.PrivacyActivity
import taldelin.wedmingo.viewmodels.SelectedEventViewModel

/**
 * The fragment registers itself as click listener for the controls in onViewCreated, so onClick
 * needs a branch for each id passed to setOnClickListener(this) there.
 */
class EventDetailHomeFragment : Fragment(), View.OnClickListener {

    companion object {

        private val TAG = EventDetailHomeFragment::class.java.simpleName

        fun newInstance(): EventDetailHomeFragment {
            return EventDetailHomeFragment()
        }

        /**
         * Passed to DefaultHttpDataSourceFactory as the HTTP user agent for both video streams.
         */
        private const val VideoPlayerUserAgent = "WedmingoPlayer"
    }

    /**
     * Obtained from the activity rather than the fragment, so the same instance and its
     * eventDetail LiveData are shared with anything else that asks the same activity for it.
     */
    private lateinit var viewModel: SelectedEventViewModel

    /**
     * Last non-null event received from the view model; while it is still null, updateUI shows
     * only defaults and the play branches in onClick do nothing.
     */
    private var eventDetail: EventDetail? = null

    private lateinit var adapter : TimelinesAdapter

    /**
     * Null means not yet built or already released; the init methods only create a player while
     * the field is null, so releasePlayers must null it to allow a new one.
     */
    private var highlightVideoPlayer: SimpleExoPlayer? = null
    private var themeVideoPlayer: SimpleExoPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_event_home, container, false)
    }

    /**
     * Listeners and the adapter are set up before subscribing, because updateUI uses the lateinit
     * adapter and can run as soon as the first value arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init buttons
        requireView().findViewById<LinearLayout>(R.id.rowTheme).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.rowTimeline).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPlayHighlightVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnResumeHighlightVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnFullscreenHighlightVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnNormalScreenHighlightVideo).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnPlayThemeVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnPauseThemeVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnResumeThemeVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnMuteThemeVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnUnmuteThemeVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnFullscreenExpandThemeVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnFullscreenShrinkThemeVideo).setOnClickListener(this)
        // The privacy row gets its own listener instead of going through onClick.
        requireView().findViewById<LinearLayout>(R.id.btnPrivacySetting).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, PrivacyActivity::class.java)
                intent.putExtra("PRIVACY_SETTINGS_SCOPE", "Event")
                // eventDetail may still be null here, in which case the extra is put with a null
                // value.
                intent.putExtra("EVENT_ID", eventDetail?.id)
                startActivity(intent)
            }
        })

        // init recycler view
        adapter = TimelinesAdapter(emptyList())
        // The adapter starts with an empty list; updateUI later replaces it with the event's
        // timelines.
        requireView().findViewById<RecyclerView>(R.id.timeline_recycler_view).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.timeline_recycler_view).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.timeline_recycler_view).adapter = adapter

        // get view model
        viewModel = ViewModelProviders.of(activity!!).get(SelectedEventViewModel::class.java)
        // Observing with viewLifecycleOwner ties the subscription to this view, so updates stop
        // when the view is destroyed and a recreated view subscribes again.
        viewModel.eventDetail.observe(viewLifecycleOwner, Observer {
            // A null emission is ignored, keeping the previous eventDetail and the views as they
            // are.
            it ?: return@Observer
            eventDetail = it
            updateUI()
        })
    }

    override fun onStart() {
        super.onStart()

        // Redraws on every start; after onStop has released the players this is what recreates
        // them, since updateUI calls the init methods for each non-empty video URL.
        updateUI()
    }

    override fun onStop() {
        super.onStop()

        // Frees both players whenever the fragment stops, so playback does not continue in the
        // background; the playback position is lost and the user has to press play again after
        // updateUI resets the controls.
        releasePlayers()
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {

        // Each branch sets the visibility of its sibling buttons so that only the buttons valid
        // for the new state stay visible; for example pausing the highlight video shows resume and
        // hides pause and fullscreen, and resuming reverses all three.
        v?.let {

            if (v.id == R.id.rowTimeline){
                requireView().findViewById<ExpandableRelativeLayout>(R.id.expandableTimeline).toggle() // toggle expand and collapse
                // The chevron is chosen from isExpanded read right after toggle(); the theme row
                // below uses the same rule.
                if(requireView().findViewById<ExpandableRelativeLayout>(R.id.expandableTimeline).isExpanded) requireView().findViewById<IconTextView>(R.id.btnToggleTimeline).text = "{fa-chevron-down}" else requireView().findViewById<IconTextView>(R.id.btnToggleTimeline).text = "{fa-chevron-up}"
            }

            else if (v.id == R.id.rowTheme){
                requireView().findViewById<ExpandableRelativeLayout>(R.id.expandableTheme).toggle() // toggle expand and collapse
                if(requireView().findViewById<ExpandableRelativeLayout>(R.id.expandableTheme).isExpanded) requireView().findViewById<IconTextView>(R.id.btnToggleThemeVideo).text = "{fa-chevron-down}" else requireView().findViewById<IconTextView>(R.id.btnToggleThemeVideo).text = "{fa-chevron-up}"
            }

            // play highlight video
            else if (v.id == R.id.btnPlayHighlightVideo){

                // Does nothing when there is no event or no highlight URL; updateUI keeps the play
                // button hidden in that case anyway.
                eventDetail?.highlightVideo?.let {highlightVideo ->

                    requireView().findViewById<PlayerView>(R.id.highlightVideoPlayerView).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnPlayHighlightVideo).visibility = View.INVISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.btnFullscreenHighlightVideo).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).visibility = View.VISIBLE

                    // pause theme video
                    if(requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView).visibility == View.VISIBLE){
                        // performClick runs this same onClick synchronously with the theme pause
                        // button, so the theme player pauses and its buttons switch exactly as if
                        // the user had tapped pause; the theme section is then collapsed.
                        requireView().findViewById<RelativeLayout>(R.id.btnPauseThemeVideo).performClick()
                        requireView().findViewById<ExpandableRelativeLayout>(R.id.expandableTheme).collapse()
                    }

                    // build media source
                    val mediaSource = ExtractorMediaSource.Factory(DefaultHttpDataSourceFactory(VideoPlayerUserAgent)).createMediaSource(Uri.parse(highlightVideo))

                    // prepare player
                    highlightVideoPlayer?.playWhenReady = true
                    // prepare with resetPosition true and resetState false starts the stream from
                    // its default position each time play is pressed; the safe calls skip playback
                    // when no player exists.
                    highlightVideoPlayer?.prepare(mediaSource,true,false)

                }
            }

            // pause highlight video
            else if (v.id == R.id.btnPauseHighlightVideo){
                // Setting playWhenReady to false pauses without releasing the player, so resume
                // continues from the same position.
                highlightVideoPlayer?.playWhenReady = false
                requireView().findViewById<RelativeLayout>(R.id.btnResumeHighlightVideo).visibility =  View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenHighlightVideo).visibility =  View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).visibility =  View.INVISIBLE
            }

            // resume highlight video
            else if (v.id == R.id.btnResumeHighlightVideo){
                highlightVideoPlayer?.playWhenReady = true
                requireView().findViewById<RelativeLayout>(R.id.btnResumeHighlightVideo).visibility =  View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenHighlightVideo).visibility =  View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).visibility =  View.VISIBLE
            }

            // expand/fullscreen highlight video
            else if (v.id == R.id.btnFullscreenHighlightVideo){
                // Fullscreen for the highlight video only hides the scroll view; the player view
                // is not moved, unlike the theme video below. Pause is hidden while in this mode,
                // and the normal-screen branch restores pause and fullscreen.
                requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnNormalScreenHighlightVideo).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenHighlightVideo).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).visibility = View.INVISIBLE
            }

            // back to normal screen highlight video
            else if (v.id == R.id.btnNormalScreenHighlightVideo){
                requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnNormalScreenHighlightVideo).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenHighlightVideo).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).visibility = View.VISIBLE
            }

            // play theme video
            else if (v.id == R.id.btnPlayThemeVideo){

                // Mirrors the highlight play branch, but the theme video starts muted, so the
                // unmute button is shown and the mute button hidden.
                eventDetail?.themeVideo?.let {themeVideo ->

                    // show player canvas
                    requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.btnMuteThemeVideo).visibility = View.INVISIBLE // hide
                    requireView().findViewById<RelativeLayout>(R.id.btnUnmuteThemeVideo).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnPlayThemeVideo).visibility = View.INVISIBLE // hide
                    requireView().findViewById<RelativeLayout>(R.id.btnFullscreenExpandThemeVideo).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.btnPauseThemeVideo).visibility = View.VISIBLE

                    // pause highlight video
                    if(requireView().findViewById<PlayerView>(R.id.highlightVideoPlayerView).visibility == View.VISIBLE){
                        // Pausing the highlight video through its own button keeps its pause and
                        // resume buttons consistent; unlike the highlight branch, no section is
                        // collapsed here.
                        requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).performClick()
                    }

                    // build media source
                    val mediaSource = ExtractorMediaSource.Factory(DefaultHttpDataSourceFactory(VideoPlayerUserAgent)).createMediaSource(Uri.parse(themeVideo))

                    // prepare player
                    themeVideoPlayer?.playWhenReady = true
                    themeVideoPlayer?.prepare(mediaSource,true,false)
                    // Volume is set after prepare; 0f mutes, and 1f, used by the unmute branch, is
                    // full player volume.
                    themeVideoPlayer?.volume = 0f // mute at start

                }

            }

            // mute theme video
            else if (v.id == R.id.btnMuteThemeVideo){
                themeVideoPlayer?.volume = 0f // mute
                requireView().findViewById<RelativeLayout>(R.id.btnMuteThemeVideo).visibility =  View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnUnmuteThemeVideo).visibility =  View.VISIBLE
            }

            // unmute theme video
            else if (v.id == R.id.btnUnmuteThemeVideo){
                themeVideoPlayer?.volume = 1f // unmute
                requireView().findViewById<RelativeLayout>(R.id.btnMuteThemeVideo).visibility =  View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnUnmuteThemeVideo).visibility =  View.INVISIBLE
            }

            // pause theme video
            else if (v.id == R.id.btnPauseThemeVideo){
                // Pausing also hides the expand button and resuming restores it, so fullscreen is
                // only offered while the theme video plays.
                themeVideoPlayer?.playWhenReady = false
                requireView().findViewById<RelativeLayout>(R.id.btnResumeThemeVideo).visibility =  View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseThemeVideo).visibility =  View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenExpandThemeVideo).visibility =  View.INVISIBLE
            }

            // resume theme video
            else if (v.id == R.id.btnResumeThemeVideo){
                themeVideoPlayer?.playWhenReady = true
                requireView().findViewById<RelativeLayout>(R.id.btnResumeThemeVideo).visibility =  View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseThemeVideo).visibility =  View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenExpandThemeVideo).visibility =  View.VISIBLE
            }

            // expand theme video
            else if (v.id == R.id.btnFullscreenExpandThemeVideo){

                requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.INVISIBLE

                // A view can have only one parent, so the PlayerView must be removed from the
                // inline container before it is added to the fullscreen one; the shrink branch
                // reverses the two steps.
                requireView().findViewById<FrameLayout>(R.id.themeVideoContainer).removeView( requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView) )
                requireView().findViewById<FrameLayout>(R.id.themeVideoContainerFulscreen).addView(requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView))

                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenShrinkThemeVideo).visibility = View.VISIBLE
            }

            // shrink theme video
            else if (v.id == R.id.btnFullscreenShrinkThemeVideo){

                // Shrinking expects the player view to sit in the fullscreen container; the scroll
                // view is shown again only after the view is back in its inline container.
                requireView().findViewById<FrameLayout>(R.id.themeVideoContainerFulscreen).removeView( requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView) )
                requireView().findViewById<FrameLayout>(R.id.themeVideoContainer).addView(requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView))

                requireView().findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE

                requireView().findViewById<RelativeLayout>(R.id.btnFullscreenShrinkThemeVideo).visibility = View.INVISIBLE
            }
        }
    }

    private fun initHighlightVideoPlayer(){

        // The null check makes repeated updateUI calls reuse the existing player instead of
        // building a new one each time.
        if(highlightVideoPlayer == null) {

            // create instance of the player
            highlightVideoPlayer = ExoPlayerFactory.newSimpleInstance(
                DefaultRenderersFactory(context),
                DefaultTrackSelector(),
                DefaultLoadControl()
            )

            // Binding the player to its PlayerView lets that view render the video and is needed
            // before playback is visible.
            requireView().findViewById<PlayerView>(R.id.highlightVideoPlayerView)?.player = highlightVideoPlayer

            // The listener shows the highlight spinner only while the player is buffering and
            // hides it for every other state, so the spinner follows each state change.
            highlightVideoPlayer?.addListener(VideoPlayerListener { _, playbackState -> // lambda is used here
                if(playbackState == Player.STATE_BUFFERING){ // 1 => idle, 2 => buffering, 3 => ready, 4 => ended
                    showVideoLoading(requireView().findViewById<IconTextView>(R.id.loadingHighlightVideo))
                }else{
                    showVideoLoading(requireView().findViewById<IconTextView>(R.id.loadingHighlightVideo),false)
                }
            })

        }

    }

    /**
     * Same construction as the highlight player, bound to the theme PlayerView and the theme
     * spinner, and likewise skipped while a player already exists.
     */
    private fun initThemeVideoPlayer(){

        if(themeVideoPlayer == null) {

            // create instance of the player
            themeVideoPlayer = ExoPlayerFactory.newSimpleInstance(
                DefaultRenderersFactory(context),
                DefaultTrackSelector(),
                DefaultLoadControl()
            )

            requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView)?.player = themeVideoPlayer

            themeVideoPlayer?.addListener(VideoPlayerListener { _, playbackState ->  // lambda is used here
                if(playbackState == Player.STATE_BUFFERING){ // 1 => idle, 2 => buffering, 3 => ready, 4 => ended
                    showVideoLoading(requireView().findViewById<IconTextView>(R.id.loadingThemeVideo))
                }else{
                    showVideoLoading(requireView().findViewById<IconTextView>(R.id.loadingThemeVideo),false)
                }
            })
        }
    }

    /**
     * Text in braces is Iconify icon markup; visible defaults to true, and hiding also clears the
     * text so the spinner icon is not left in the view.
     */
    @SuppressLint("SetTextI18n")
    private fun showVideoLoading(iconTextView: IconTextView, visible: Boolean = true){
        if(visible){
            iconTextView.visibility = View.VISIBLE
            iconTextView.text = "{fa-spinner spin}"
        }else{
            iconTextView.visibility = View.INVISIBLE
            iconTextView.text = ""
        }
    }

    private fun releasePlayers(){
        // release frees the player's resources; nulling the field afterwards lets the init methods
        // create a new player on the next updateUI.
        highlightVideoPlayer?.let{
            highlightVideoPlayer?.release()
            highlightVideoPlayer = null
        }
        themeVideoPlayer?.let{
            themeVideoPlayer?.release()
            themeVideoPlayer = null
        }
    }

    /**
     * Changes views, so it must run on the main thread, and it needs the fragment's view and
     * activity, since requireView and activity!! throw otherwise. Images are loaded with Glide
     * from Firebase Storage references built from the stored URLs; a null or empty URL skips
     * loading and leaves that ImageView unchanged. Text fields show "n/a" when the event or field
     * is null.
     */
    @MainThread
    private fun updateUI() {

        // set background
        eventDetail?.let { it ->
            it.thumbnailImage?.takeIf { it.isNotEmpty() }?.let {
                // load image from this storage reference
                GlideApp.with(activity!!).load(FirebaseStorage.getInstance().getReferenceFromUrl(it)).centerCrop().into(requireView().findViewById<ImageView>(R.id.imgEventBackground))
            }
        }

        // reset and hide play-highlight-video button
        requireView().findViewById<Button>(R.id.btnPlayHighlightVideo).visibility = View.INVISIBLE
        // Each call first returns all highlight controls to their hidden start state, so a new
        // emission or a restart leaves only the play button, dropping any paused or fullscreen
        // button state.
        requireView().findViewById<RelativeLayout>(R.id.btnResumeHighlightVideo).visibility =  View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.btnFullscreenHighlightVideo).visibility =  View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.btnPauseHighlightVideo).visibility =  View.INVISIBLE
        requireView().findViewById<PlayerView>(R.id.highlightVideoPlayerView).visibility = View.INVISIBLE
        // The player and play button appear only for a non-empty URL; for null or empty both stay
        // absent, and the play branch in onClick cannot be reached.
        eventDetail?.highlightVideo?.takeIf { it.isNotEmpty() }?.let{
            initHighlightVideoPlayer()
            requireView().findViewById<Button>(R.id.btnPlayHighlightVideo).visibility = View.VISIBLE
        }

        // update logo image
        eventDetail?.logoImage?.takeIf { it.isNotEmpty() }?.let {
            // load image from this storage reference
            GlideApp.with(activity!!).load(FirebaseStorage.getInstance().getReferenceFromUrl(it)).centerInside().into(requireView().findViewById<ImageView>(R.id.event_logo))
        }

        // update theme text
        requireView().findViewById<TextView>(R.id.txtTheme).text = eventDetail?.theme ?: "n/a"

        // update theme thumbnail image
        eventDetail?.themeThumbnail?.takeIf { it.isNotEmpty() }?.let {
            // load image from this storage reference
            GlideApp.with(activity!!).load(FirebaseStorage.getInstance().getReferenceFromUrl(it)).centerInside().into(requireView().findViewById<ImageView>(R.id.imgThemeThumbnail))
        }

        // reset and hide play-theme-video button
        requireView().findViewById<Button>(R.id.btnPlayThemeVideo).visibility = View.INVISIBLE // hide
        // Same reset for the theme video: its player view and all six control buttons are hidden
        // before the play button is shown again for a non-empty URL.
        requireView().findViewById<RelativeLayout>(R.id.btnMuteThemeVideo).visibility = View.INVISIBLE // hide
        requireView().findViewById<RelativeLayout>(R.id.btnUnmuteThemeVideo).visibility =  View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.btnFullscreenExpandThemeVideo).visibility =  View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.btnPauseThemeVideo).visibility =  View.INVISIBLE
        requireView().findViewById<RelativeLayout>(R.id.btnResumeThemeVideo).visibility =  View.INVISIBLE
        requireView().findViewById<PlayerView>(R.id.themeVideoPlayerView).visibility = View.INVISIBLE
        eventDetail?.themeVideo?.takeIf { it.isNotEmpty() }?.let{
            initThemeVideoPlayer()
            requireView().findViewById<Button>(R.id.btnPlayThemeVideo).visibility = View.VISIBLE
        }

        // update serving text
        requireView().findViewById<TextView>(R.id.txtServing).text = eventDetail?.serving ?: "n/a"

        // update parking text
        requireView().findViewById<TextView>(R.id.txtParking).text = eventDetail?.parking ?: "n/a"

        // update hashtag text
        requireView().findViewById<TextView>(R.id.txtHashTag).text = eventDetail?.hashtag ?: "n/a"

        // update time-line
        eventDetail?.timelines?.let{
            // Only replaced when the event has a timeline list, so a null list leaves the previous
            // entries; notifyDataSetChanged rebinds every row because no per-item changes are
            // computed.
            adapter.timelines = it
            adapter.notifyDataSetChanged()
        }

        // send your wish
        eventDetail?.sendYourWishImage?.takeIf { it.isNotEmpty() }?.let {
            // load image from this storage reference
            GlideApp.with(activity!!).load(FirebaseStorage.getInstance().getReferenceFromUrl(it)).centerInside().into(requireView().findViewById<ImageView>(R.id.imgSendYourWish))
        }

    }
}
