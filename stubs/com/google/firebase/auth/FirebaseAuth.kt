// Stand-in for Firebase Authentication (the real SDK needs Google's servers): accounts kept in
// memory, one current user per process. Accounts start from StandIn.seed's "auth" list
// ([{"uid": .., "email": .., "phoneNumber": .., "displayName": ..}]); StandIn.reset() signs out,
// drops the auth-state listeners and the accounts made since. The FirebaseUI stand-in signs in
// through signInStandIn, which stands for the whole sign-in flow.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.firebase.StandIn
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val phoneNumber: String?,
    val displayName: String?
)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val accounts = mutableListOf<FirebaseUser>()
    private var seeded = false
    private val listeners = mutableListOf<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    init {
        StandIn.onReset {
            synchronized(this) {
                currentUser = null
                accounts.clear()
                seeded = false
                listeners.clear()
            }
        }
    }

    /** The listener is called soon after, on the main thread, and after every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.add(listener) }
        tell(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(this) { listeners.remove(listener) }
    }

    fun signOut() {
        currentUser = null
        announce()
    }

    /**
     * Stand-in only: signs in the account with this e-mail or phone number, creating it when there is
     * none (uid "uid-1", "uid-2", ...). For a new account the backend writes users/{uid} with
     * createdAt, email and phone, as the production account trigger does.
     */
    fun signInStandIn(email: String?, phoneNumber: String?): FirebaseUser {
        val user = synchronized(this) {
            seed()
            accounts.firstOrNull { (email != null && it.email == email) || (phoneNumber != null && it.phoneNumber == phoneNumber) }
                ?: FirebaseUser(newUid(), email, phoneNumber, null).also { account ->
                    accounts.add(account)
                    FirebaseFirestore.getInstance().write("users/${account.uid}", checkRules = false) { old ->
                        (old ?: HashMap()).apply {
                            put("createdAt", Timestamp.now())
                            email?.let { put("email", it) }
                            phoneNumber?.let { put("phone", it) }
                        }
                    }
                }
        }
        currentUser = user
        announce()
        return user
    }

    private fun newUid(): String {
        var n = accounts.size + 1
        while (accounts.any { it.uid == "uid-$n" }) n++
        return "uid-$n"
    }

    private fun seed() {
        if (seeded) return
        seeded = true
        val list = StandIn.seed?.optJSONArray("auth") ?: return
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            fun text(key: String) = if (o.isNull(key)) null else o.getString(key)
            accounts.add(FirebaseUser(o.getString("uid"), text("email"), text("phoneNumber"), text("displayName")))
        }
    }

    private fun announce() = synchronized(this) { listeners.toList() }.forEach { tell(it) }

    private fun tell(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (synchronized(this) { listener in listeners }) listener.onAuthStateChanged(this)
        }
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance() = shared
    }
}
