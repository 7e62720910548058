// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2, not served here; its renderers need the
// device's decoders): a player that keeps its state and reports buffering, then ready, to listeners.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

interface Player {

    /** The player's events; each has an empty default body. */
    interface EventListener {
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {}
        fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onRepeatModeChanged(repeatMode: Int) {}
        fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
        fun onPlayerError(error: ExoPlaybackException?) {}
        fun onPositionDiscontinuity(reason: Int) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}
        fun onSeekProcessed() {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
    }
}

class ExoPlaybackException : Exception()

class PlaybackParameters

class Timeline

class DefaultRenderersFactory(context: Context?)

class DefaultLoadControl

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(
        renderersFactory: DefaultRenderersFactory,
        trackSelector: DefaultTrackSelector,
        loadControl: DefaultLoadControl
    ) = SimpleExoPlayer()
}

class SimpleExoPlayer internal constructor() : Player {
    private val listeners = mutableListOf<Player.EventListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val becomeReady = Runnable { report(Player.STATE_READY) }

    var playbackState = Player.STATE_IDLE
        private set

    /** The media given to the last prepare, until release. */
    var mediaSource: ExtractorMediaSource? = null
        private set

    var volume = 1f

    /** Where playback stands; nothing renders here, so it moves only by seekTo. */
    var currentPosition = 0L
        private set

    fun seekTo(positionMs: Long) {
        currentPosition = positionMs
    }

    var playWhenReady = false
        set(value) {
            if (field != value) {
                field = value
                report(playbackState)
            }
        }

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    /** Buffering at once, ready on the main thread's next turn; resetPosition starts from the beginning. */
    fun prepare(mediaSource: ExtractorMediaSource, resetPosition: Boolean, resetState: Boolean) {
        this.mediaSource = mediaSource
        if (resetPosition) currentPosition = 0
        mainHandler.removeCallbacks(becomeReady)
        report(Player.STATE_BUFFERING)
        mainHandler.post(becomeReady)
    }

    fun release() {
        mainHandler.removeCallbacks(becomeReady)
        listeners.clear()
        mediaSource = null
        playbackState = Player.STATE_IDLE
    }

    private fun report(state: Int) {
        playbackState = state
        listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, state) }
    }
}
