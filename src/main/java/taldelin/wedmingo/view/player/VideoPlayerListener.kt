/*
 * Adapts ExoPlayer's Player.EventListener to a single lambda so the fragment can react to playback
 * state without a full listener class. Only onPlayerStateChanged reaches the callback, passing the
 * play-when-ready flag and a state constant such as Player.STATE_BUFFERING.
 */
package taldelin.wedmingo.view.player

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

// Forwards player state changes to the callback; all other events are ignored
class VideoPlayerListener(val callback: (Boolean, Int) -> Unit) : Player.EventListener {
    override fun onSeekProcessed() {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Called when either value changes; the fragment reads only the state, to show or hide its
        // spinner.
        callback(playWhenReady, playbackState)
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
    }

    /**
     * Errors are not passed on, so a caller learns of one only through a state change.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }
}
