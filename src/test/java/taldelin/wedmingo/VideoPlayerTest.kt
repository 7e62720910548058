/*
 * Tests VideoPlayerActivity's controls. player() builds the activity through an ActivityController
 * kept in controller, so a test can pause, stop and resume it. shown() lists the visible controls
 * in the order of controls. tap() clicks a control and returns the player then attached to the
 * PlayerView, so every check reads the current player's state.
 */
package taldelin.wedmingo

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import taldelin.wedmingo.view.player.VideoPlayerActivity
import java.io.File

class VideoPlayerTest : AppTestBase() {
    /**
     * This order fixes the order of shown()'s results.
     */
    private val controls = listOf(R.id.btnPlayVideo, R.id.btnPauseVideo, R.id.btnResumeVideo, R.id.btnMuteVideo, R.id.btnUnmuteVideo)

    // Extras as InboxFragment passes them for a video message.
    private lateinit var controller: ActivityController<VideoPlayerActivity>

    /**
     * The thumbnail URL names thumbs/v1.png, the file the first test writes under storage.
     * settle() runs after setup so the first load can begin.
     */
    private fun player(url: String?) = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(app, VideoPlayerActivity::class.java)
        .putExtra("VIDEO_URL", url).putExtra("VIDEO_THUMBNAIL_URL", "gs://wedmingo.appspot.com/thumbs/v1.png"))
        .also { controller = it }.setup().get().also { settle() }

    private fun VideoPlayerActivity.shown() = controls.filter { findViewById<View>(it).visibility == View.VISIBLE }

    private fun VideoPlayerActivity.tap(id: Int): SimpleExoPlayer {
        findViewById<View>(id).performClick()
        // The cast fails the test if the view holds a player of any other type.
        return findViewById<PlayerView>(R.id.videoPlayerView).player as SimpleExoPlayer
    }

    @Test
    fun playStartsMutedAndControlsSwap() {
        // The 4x4 PNG is written at the object path of the thumbnail URL so the thumbnail can
        // load.
        File(storage, "thumbs").mkdirs()
        File(storage, "thumbs/v1.png").outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val screen = player("https://v.example/1.mp4")
        val thumb = screen.findViewById<ImageView>(R.id.imgThumbnail)
        repeat(50) { if (thumb.drawable == null) settle(1) } // Glide decodes on its own threads
        assertNotNull(thumb.drawable)
        assertEquals(listOf(R.id.btnPlayVideo), screen.shown())

        val playing = screen.tap(R.id.btnPlayVideo)
        assertEquals(Uri.parse("https://v.example/1.mp4"), playing.mediaSource!!.uri)
        assertTrue(playing.playWhenReady && playing.volume == 0f)
        assertEquals(listOf(R.id.btnPauseVideo, R.id.btnUnmuteVideo), screen.shown())

        assertEquals(false, screen.tap(R.id.btnPauseVideo).playWhenReady)
        assertEquals(listOf(R.id.btnResumeVideo, R.id.btnUnmuteVideo), screen.shown())
        assertEquals(true, screen.tap(R.id.btnResumeVideo).playWhenReady)
        assertEquals(1f, screen.tap(R.id.btnUnmuteVideo).volume)
        assertEquals(listOf(R.id.btnPauseVideo, R.id.btnMuteVideo), screen.shown())
        assertEquals(0f, screen.tap(R.id.btnMuteVideo).volume)
        assertEquals(listOf(R.id.btnPauseVideo, R.id.btnUnmuteVideo), screen.shown())

        // Covered and shown again, the new player goes on with the same video, paused and unmuted.
        screen.tap(R.id.btnPauseVideo)
        screen.tap(R.id.btnUnmuteVideo)
        controller.pause().stop().start().resume()
        val resumed = screen.findViewById<PlayerView>(R.id.videoPlayerView).player as SimpleExoPlayer
        assertNotSame(playing, resumed)
        // Across the stop, the video Uri, the paused state and volume 1 must carry over to the new
        // player.
        assertEquals(listOf(Uri.parse("https://v.example/1.mp4"), false, 1f), listOf(resumed.mediaSource?.uri, resumed.playWhenReady, resumed.volume))
    }

    @Test
    fun noVideoShowsItsTextAndNoPlayButton() {
        val screen = player(null)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.no_video_message).visibility)
        assertEquals(emptyList<Int>(), screen.shown())
    }
}
