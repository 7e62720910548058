package taldelin.wedmingo.view.privacy

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import taldelin.wedmingo.R
import taldelin.wedmingo.commons.hideKeyboard

class PrivacyActivity : AppCompatActivity() {

    /**
     * Window features must be requested before setContentView adds content, so the title and
     * fullscreen calls have to stay above it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Don't show the title for this view.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Show the view in full screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Init View
        setContentView(R.layout.activity_privacy)

        // Only add the fragment on first creation. After a configuration change the fragment
        // manager restores the existing one, and replacing it would swap in a fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, PrivacyFragment.newInstance())
                    .commitNow()
        }

        // Add the toolbar to the top menu.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Enable arrow at the top menu bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            android.R.id.home -> {

                // The up arrow just closes this screen, returning to whatever started it.
                finish()
                true

            }

            else -> super.onOptionsItemSelected(item)

        }

    }

    /**
     * Hides the keyboard when a touch lifts or moves outside the focused EditText. The event is
     * always passed on, so the touch is never consumed here.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        val currentlyFocusedView: View? = currentFocus
        val touchActionUp = ev?.action == MotionEvent.ACTION_UP
        val touchActionMove = ev?.action == MotionEvent.ACTION_MOVE

        if (currentlyFocusedView != null && (touchActionUp || touchActionMove) && currentlyFocusedView is EditText) {

            val screenLocation = IntArray(2)

            currentlyFocusedView.apply {

                // Get widget's location on screen.
                getLocationOnScreen(screenLocation)
                // Translate the touch into the coordinates of the widget's parent.
                val touchX = ev!!.rawX + left - screenLocation[0]
                // rawX/rawY are screen coordinates. Adding left/top and subtracting the widget's
                // screen position gives parent coordinates, e.g. rawX 300, left 40, screen x 100
                // gives 240, checked against left..right.
                val touchY = ev.rawY + top - screenLocation[1]
                // Is touch outside the widget's bounds?
                if (touchX < left || touchX > right || touchY < top || touchY > bottom) {
                    // Hide virtual keyboard.
                    this@PrivacyActivity.hideKeyboard()
                }

            }

        }

        return super.dispatchTouchEvent(ev)

    }

}
