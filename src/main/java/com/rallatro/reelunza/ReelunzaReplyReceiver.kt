package com.rallatro.reelunza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the text typed into a chat notification's "Ответить" action. The helper sends it
 * over the network, which Android forbids on the main thread, so it runs on a background thread
 * while goAsync() keeps the broadcast alive.
 */
class ReelunzaReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        Thread {
            try {
                ReelunzaNotificationHelper.handleInlineReply(context, intent)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }
}
