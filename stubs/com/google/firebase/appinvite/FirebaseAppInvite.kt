// Stand-in for Firebase App Invite (the real SDK needs Google's servers): an invitation is the
// deep link's "invitation_id" parameter.
package com.google.firebase.appinvite

import com.google.firebase.dynamiclinks.PendingDynamicLinkData

class FirebaseAppInvite private constructor(private val id: String) {
    fun getInvitationId(): String = id

    companion object {
        /** Null unless the deep link has an invitation_id parameter. */
        @JvmStatic
        fun getInvitation(data: PendingDynamicLinkData?): FirebaseAppInvite? =
            data?.link?.takeIf { it.isHierarchical }?.getQueryParameter("invitation_id")?.let { FirebaseAppInvite(it) }
    }
}
