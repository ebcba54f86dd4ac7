package com.rallatro.reelunza

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging delivers each push here, declared in the manifest with the
 * com.google.firebase.MESSAGING_EVENT filter. The payload's data goes to the helper.
 */
class ReelunzaMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        ReelunzaNotificationHelper.handleFcmMessage(this, message.data)
    }
}
