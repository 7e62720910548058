/*
 * Keeps the signed-in user's inbox at messages/<uid> in the Realtime Database live as two LiveData
 * values: the message list, newest first, and the unread count. The first read of messages
 * registers this ViewModel itself as a persistent listener, so every change to the node rebuilds
 * both values in onDataChange. markAsRead writes isRead back to the node, which triggers the
 * listener again and updates the count.
 */
package taldelin.wedmingo.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import taldelin.wedmingo.models.InboxMessage

class InboxViewModel: ViewModel(), ValueEventListener {
    companion object {
        private val TAG = InboxViewModel::class.java.simpleName
    }

    private var _inboxMessagesRef: DatabaseReference? = null
    private var _messages: MutableLiveData<List<InboxMessage>> = MutableLiveData()
    private var _unreadMessages: MutableLiveData<Int> = MutableLiveData()

    val messages: LiveData<List<InboxMessage>> get() {
        if (_messages.value == null && _inboxMessagesRef == null) {
            Log.d(TAG, "Loading inbox messages")
            val user = FirebaseAuth.getInstance().currentUser

            if(user != null) {
                _inboxMessagesRef = FirebaseDatabase.getInstance().getReference("messages").child(user.uid)
                _inboxMessagesRef?.addValueEventListener(this)
            }
        }

        return _messages
    }

    /**
     * Stays empty until messages has been read at least once, because only that getter attaches
     * the listener.
     */
    fun numberOfUnreadMessages(): LiveData<Int> {
        return _unreadMessages
    }

    override fun onCancelled(error: DatabaseError) {
        Log.e(TAG, error.message, error.toException())
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val messages = arrayListOf<InboxMessage>()
        var unread = 0

        dataSnapshot.children.forEach { snapshot ->
            val message = snapshot.getValue(InboxMessage::class.java)

            if(message != null) {
                // isRead is copied from its child node explicitly, and a missing or null value
                // counts as unread. For example, three messages with isRead true, null and false
                // give unread = 2.
                message.isRead = snapshot.child("isRead").getValue(Boolean::class.java)

                if(message.isRead != true) unread++

                messages.add(message)
            }
        }

        // Newest messages first
        _messages.postValue(messages.reversed())
        _unreadMessages.postValue(unread)
    }

    fun markAsRead(message: InboxMessage) {
        val user = FirebaseAuth.getInstance().currentUser

        if(user != null && message.id != null) {
            FirebaseDatabase.getInstance().getReference("messages")
                .child(user.uid)
                .child(message.id!!)
                .child("isRead")
                .setValue(true);
        }
    }

    /**
     * Detaches the listener but leaves the reference set, so reading messages afterwards does not
     * attach it again.
     */
    fun clearListeners() {
        _inboxMessagesRef?.removeEventListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        clearListeners()
    }
}
