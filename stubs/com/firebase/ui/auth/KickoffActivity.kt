// Stand-in for FirebaseUI Auth's sign-in screen (FirebaseUI is not served here): one field for the
// e-mail address or phone number (id android.R.id.input), "Sign in" (android.R.id.button1) and
// "Cancel" (android.R.id.button2), signing in through the FirebaseAuth stand-in.
package com.firebase.ui.auth

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.firebase.auth.FirebaseAuth

/**
 * Unlike FirebaseUI's KickoffActivity, which starts its own provider screens, this stub signs in
 * from a single e-mail or phone field on the screen itself.
 */
class KickoffActivity : Activity() {
    private lateinit var field: EditText
    private var phone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phone = intent.getBooleanExtra(EXTRA_PHONE, false)
        field = EditText(this).apply {
            id = android.R.id.input
            hint = if (phone) "Phone number" else "Email"
            inputType = if (phone) InputType.TYPE_CLASS_PHONE
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val signIn = Button(this).apply {
            id = android.R.id.button1
            text = "Sign in"
            setOnClickListener { signIn() }
        }
        // Cancelling, here or with back, finishes with RESULT_CANCELED and no data.
        val cancel = Button(this).apply {
            id = android.R.id.button2
            text = "Cancel"
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(signIn)
            addView(cancel)
        })
    }

    @Suppress("DEPRECATION")
    private fun signIn() {
        val network = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (network == null || !network.isConnected) {
            return finishWith(RESULT_CANCELED, IdpResponse.resultIntent(ErrorCodes.NO_NETWORK))
        }
        val text = field.text.toString().trim()
        if (text.isEmpty()) {
            field.error = "Required"
            return
        }
        try {
            // This stub signs in with only the address or number, where FirebaseUI also asks for a
            // password or a verification code.
            FirebaseAuth.getInstance().signInStandIn(if (phone) null else text, if (phone) text else null)
        } catch (e: Exception) {
            return finishWith(RESULT_CANCELED, IdpResponse.resultIntent(ErrorCodes.UNKNOWN_ERROR))
        }
        finishWith(RESULT_OK, IdpResponse.resultIntent())
    }

    private fun finishWith(resultCode: Int, data: android.content.Intent) {
        setResult(resultCode, data)
        finish()
    }

    internal companion object {
        const val EXTRA_PHONE = "com.firebase.ui.auth.PHONE"
    }
}
