/*
 * Plays one video whose address, and an optional thumbnail address, come from the host activity's
 * intent extras, with its own play, pause, resume, mute and unmute controls. onViewCreated reads
 * the extras and shows the thumbnail and either the play button or a no-video message; pressing
 * play builds an HTTP media source and starts it muted. A player exists only between
 * onStart/onResume and onPause/onStop: releasePlayers saves position, play flag and volume into
 * fields, and initializePlayers builds a fresh player that restores them once a source exists. A
 * VideoPlayerListener ties the player's buffering state to a spinner.
 */
package taldelin.wedmingo.view.player

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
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
import taldelin.wedmingo.view.main.GlideApp

class VideoPlayerFragment : Fragment(), View.OnClickListener {

    companion object {
        private val TAG = VideoPlayerFragment::class.java.simpleName
        /**
         * Sent as the User-Agent header on the HTTP requests made for the video.
         */
        private const val VideoPlayerUserAgent = "WedmingoPlayer"

        fun newInstance() : VideoPlayerFragment {
            return VideoPlayerFragment()
        }
    }

    private var videoPlayer : SimpleExoPlayer? = null
    // What the released player was playing, so that the next one carries on from there.
    private var videoSource : ExtractorMediaSource? = null
    /**
     * Playback position in milliseconds, saved by releasePlayers and passed to seekTo on the next
     * player.
     */
    private var videoPosition = 0L
    /**
     * Saved play/pause flag, restored with the position, so a paused video stays paused when the
     * fragment comes back.
     */
    private var videoPlayWhenReady = true
    /**
     * Volume from 0 (muted) to 1. It is applied only once a source exists, and by then a release
     * has overwritten this start value.
     */
    private var videoVolume = 0f
    /**
     * Stays null when the matching intent extra is missing; null and empty are handled alike
     * below.
     */
    private var videoUrl : String? = null
    private var videoThumbnailUrl : String? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_video_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.btnPlayVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnPauseVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnResumeVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnMuteVideo).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.btnUnmuteVideo).setOnClickListener(this)

        // Extras come from the host activity's intent, not from fragment arguments, so the
        // fragment must be attached here.
        if (activity!!.intent.hasExtra("VIDEO_THUMBNAIL_URL"))
            videoThumbnailUrl =
                    activity!!.intent.getStringExtra("VIDEO_THUMBNAIL_URL")

        if (activity!!.intent.hasExtra("VIDEO_URL"))
            videoUrl =
                    activity!!.intent.getStringExtra("VIDEO_URL")


        // The thumbnail URL is turned into a Firebase Storage reference, so it must be a Storage
        // URL; centerInside fits the whole image in the view without cropping.
        if (videoThumbnailUrl != null && videoThumbnailUrl!!.isNotEmpty()) {
            requireView().findViewById<ImageView>(R.id.imgThumbnail).visibility = View.VISIBLE
            GlideApp.with(activity!!)
                    .load(FirebaseStorage.getInstance().getReferenceFromUrl(videoThumbnailUrl!!))
                    .centerInside()
                    .into(requireView().findViewById<ImageView>(R.id.imgThumbnail))
        }

        // Exactly one of the play button and the message becomes visible: a missing VIDEO_URL
        // leaves videoUrl null, so only the message shows.
        if (videoUrl != null && videoUrl!!.isNotEmpty())
            requireView().findViewById<Button>(R.id.btnPlayVideo).visibility = View.VISIBLE

        if (videoUrl == null || videoUrl!!.isEmpty())
            requireView().findViewById<TextView>(R.id.no_video_message).visibility = View.VISIBLE
    }

    override fun onStart() {
        super.onStart()

        // onStart and onResume both call this; whichever runs second finds videoPlayer set and
        // does nothing, so only one player exists.
        initializePlayers()
    }

    override fun onResume() {
        super.onResume()

        initializePlayers()
    }

    override fun onPause() {
        super.onPause()

        // onPause releases first; onStop's call then finds videoPlayer null and does nothing, so
        // the saved state is the one taken at pause.
        releasePlayers()
    }

    override fun onStop() {
        super.onStop()

        releasePlayers()
    }

    /**
     * Uses requireView, so it must run after onViewCreated. Each new player is bound to the view
     * and gets the buffering listener again, because both belonged to the released player; a video
     * that was started goes on where the released player left it.
     */
    private fun initializePlayers() {

        // Guard that keeps the calls from onStart and onResume from building two players.
        if(videoPlayer == null) {

            videoPlayer = ExoPlayerFactory.newSimpleInstance(
                    DefaultRenderersFactory(context),
                    DefaultTrackSelector(),
                    DefaultLoadControl())

            requireView().findViewById<PlayerView>(R.id.videoPlayerView)?.run {
                player = videoPlayer
            }

            // Show the spinner only while the player is buffering
            videoPlayer?.run {
                addListener(
                        VideoPlayerListener(
                                callback = { playWhenReady, playbackState ->
                                    when (playbackState) {
                                        Player.STATE_BUFFERING -> { showVideoLoading() }
                                        else -> showVideoLoading(false)
                                    }
                                }
                        )
                )

                // videoSource is null until play is pressed, so before that a new player stays
                // unprepared and idle.
                videoSource?.let {
                    playWhenReady = videoPlayWhenReady
                    volume = videoVolume
                    seekTo(videoPosition)
                    // resetPosition false keeps the seekTo position: a player released at 42000 ms
                    // carries on at 42000 ms instead of 0.
                    prepare(it, false, false)
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showVideoLoading(visible: Boolean = true) {
        when (visible){

            true -> {
                requireView().findViewById<IconTextView>(R.id.loadingVideo).visibility = View.VISIBLE
                // Iconify markup that IconTextView draws as a spinning spinner icon; clearing it
                // below leaves no icon behind.
                requireView().findViewById<IconTextView>(R.id.loadingVideo).text = "{fa-spinner spin}"
            }

            false -> {
                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
                // as buffering starts and stops.
                requireView().findViewById<IconTextView>(R.id.loadingVideo).visibility =
                        View.INVISIBLE
                requireView().findViewById<IconTextView>(R.id.loadingVideo).text = ""
            }

        }
    }

    private fun releasePlayers() {

        videoPlayer?.run {
            // State is read before release, since the released player can no longer be used;
            // nulling videoPlayer lets initializePlayers build a new one and makes a second
            // release a no-op.
            videoPosition = currentPosition
            videoPlayWhenReady = playWhenReady
            videoVolume = volume
            release()
            videoPlayer = null
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View?) {
        v?.run {
            if (id == R.id.btnPlayVideo) {
                // Inside run, this is the URL string, parsed to a Uri below; the unmute control is
                // shown because playback begins at volume 0.
                videoUrl?.run {
                    requireView().findViewById<PlayerView>(R.id.videoPlayerView).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.btnMuteVideo).visibility = View.INVISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.btnUnmuteVideo).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnPlayVideo).visibility = View.INVISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.btnPauseVideo).visibility = View.VISIBLE

                    // ExtractorMediaSource reads one progressive media file, fetched over HTTP
                    // through the data source factory.
                    val mediaSource = ExtractorMediaSource.Factory(
                            DefaultHttpDataSourceFactory(VideoPlayerUserAgent))
                            .createMediaSource(Uri.parse(this))
                    // Kept so that a player rebuilt after onPause or onStop can be prepared with
                    // the same source.
                    videoSource = mediaSource

                    // Playback starts muted
                    videoPlayer?.playWhenReady = true
                    // resetPosition true starts the new source from the beginning rather than from
                    // any earlier position.
                    videoPlayer?.prepare(mediaSource, true, false)
                    videoPlayer?.volume = 0f
                }
            }

            else if (id == R.id.btnMuteVideo) {
                // Each visible control shows the action it performs, so after muting the unmute
                // control takes its place; pause and resume swap the same way.
                videoPlayer?.volume = 0f

                requireView().findViewById<RelativeLayout>(R.id.btnMuteVideo).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnUnmuteVideo).visibility = View.VISIBLE
            }

            else if (id == R.id.btnUnmuteVideo) {
                videoPlayer?.volume = 1f

                requireView().findViewById<RelativeLayout>(R.id.btnMuteVideo).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnUnmuteVideo).visibility = View.INVISIBLE
            }

            else if (id == R.id.btnPauseVideo) {
                // Clearing playWhenReady pauses without releasing, so position and buffered data
                // stay with the player.
                videoPlayer?.playWhenReady = false

                requireView().findViewById<RelativeLayout>(R.id.btnResumeVideo).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseVideo).visibility = View.INVISIBLE
            }

            else if (id == R.id.btnResumeVideo) {
                videoPlayer?.playWhenReady = true

                requireView().findViewById<RelativeLayout>(R.id.btnResumeVideo).visibility = View.INVISIBLE
                requireView().findViewById<RelativeLayout>(R.id.btnPauseVideo).visibility = View.VISIBLE
            }
        }
    }
}
