/*
 * Turns incoming push data maps into Android notifications and handles replies typed into them.
 * handleFcmMessage sends a chat payload (action open_chat with a chat_id) to showChatNotification,
 * which appends the message to a per-chat history kept as a JSON array in SharedPreferences and
 * hands that list to renderChatNotification; any other payload becomes one general notification.
 * renderChatNotification builds a MessagingStyle conversation with an inline reply action whose
 * broadcast carries the chat's identity back to handleInlineReply. handleInlineReply posts the
 * text to the chat API, retrying once after a token refresh on 401, then redraws the same
 * notification id silently. Channels are created lazily before each notification is posted.
 */
package com.rallatro.reelunza

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state in memory: conversation histories, auth tokens and avatar images live in
 * SharedPreferences or the cache directory, so each call reloads what it needs.
 */
object ReelunzaNotificationHelper {
    /**
     * Android keeps a channel's sound from when the channel is first created, and ensureChannels
     * only creates a channel whose id is missing, so a different chat sound only takes effect
     * under a different id.
     */
    private const val CHAT_CHANNEL_ID = "reelunza_chats_soundin_v1"
    private const val GENERAL_CHANNEL_ID = "reelunza_updates"

    /**
     * Holds one JSON array of messages per chat, under keys built by historyKey.
     */
    private const val NOTIFICATION_PREFS = "reelunza_notification_state"
    /**
     * Read for auth tokens and written by refreshAccessToken; the keys below carry a flutter.
     * prefix, and readFlutterString also tries them without it.
     */
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"

    private const val ACCESS_TOKEN_KEY = "flutter.reelunza_access_token"
    private const val REFRESH_TOKEN_KEY = "flutter.reelunza_refresh_token"
    private const val EXPIRES_IN_KEY = "flutter.reelunza_expires_in"

    private const val API_BASE_URL = "https://api.videochat.example"

    /**
     * Twelve hours: appendMessage drops stored messages older than this before adding a new one.
     */
    private const val HISTORY_TTL_MS = 12L * 60L * 60L * 1000L
    /**
     * appendMessage trims the oldest entries until at most this many remain, so a chat
     * notification shows at most seven messages.
     */
    private const val MAX_HISTORY_MESSAGES = 7
    /**
     * Edge length in pixels of both the circular avatar and the placeholder.
     */
    private const val AVATAR_SIZE = 192

    /**
     * The reply PendingIntent carries this action; handleInlineReply ignores any intent without
     * it.
     */
    const val ACTION_INLINE_REPLY = "com.rallatro.reelunza.action.INLINE_REPLY"
    /**
     * RemoteInput result key shared by the reply action and handleInlineReply.
     */
    const val KEY_TEXT_REPLY = "reelunza_inline_reply"

    /**
     * Extras that renderChatNotification puts on the reply intent, so handleInlineReply can redraw
     * the same conversation without the original push data.
     */
    const val EXTRA_NOTIFICATION_ID = "notification_id"
    const val EXTRA_CHAT_ID = "chat_id"
    const val EXTRA_SENDER_NAME = "sender_name"
    const val EXTRA_SENDER_KEY = "sender_key"
    const val EXTRA_AVATAR_URL = "avatar_url"

    /**
     * One entry of a chat history, written by saveHistory and parsed back by loadHistory; outgoing
     * marks the user's own replies, which are drawn as the "Вы" person.
     */
    private data class StoredMessage(
        val id: String,
        val text: String,
        val timestamp: Long,
        val senderName: String,
        val senderKey: String,
        val avatarUrl: String?,
        val outgoing: Boolean
    )

    /**
     * HTTP result of postJson; code 0 with an empty body stands for any exception during the
     * request.
     */
    private data class ApiResponse(
        val code: Int,
        val body: String
    )

    /**
     * Entry point for a push data map. A chat notification needs action open_chat and a non-blank
     * chat_id; everything else, including open_chat without chat_id, becomes a general
     * notification.
     */
    fun handleFcmMessage(context: Context, data: Map<String, String>) {
        ensureChannels(context)

        val action = data["action"]

        if (action == "open_chat" && !data["chat_id"].isNullOrBlank()) {
            showChatNotification(context, data)
            return
        }

        showGeneralNotification(context, data)
    }

    /**
     * Handles the broadcast fired by the inline reply action. A foreign action, blank text or a
     * missing chat id leave the notification untouched. The reply is sent first; only a successful
     * send is stored as an outgoing message, and in both outcomes the notification is redrawn with
     * alertUser false so it updates without sound or vibration.
     */
    fun handleInlineReply(context: Context, intent: Intent) {
        if (intent.action != ACTION_INLINE_REPLY) return

        // Null when the intent has no RemoteInput results; the chain then yields an empty string
        // and the method returns at the blank check.
        val remoteInputResults = RemoteInput.getResultsFromIntent(intent)
        val replyText = remoteInputResults
            ?.getCharSequence(KEY_TEXT_REPLY)
            ?.toString()
            ?.trim()
            .orEmpty()

        if (replyText.isBlank()) return

        val chatId = intent.getStringExtra(EXTRA_CHAT_ID)?.trim().orEmpty()
        if (chatId.isBlank()) return

        // Falls back to the id showChatNotification computes for this chat, so the redraw replaces
        // the existing notification instead of posting a second one.
        val notificationId = intent.getIntExtra(
            EXTRA_NOTIFICATION_ID,
            stableChatNotificationId(chatId)
        )

        val senderName = intent.getStringExtra(EXTRA_SENDER_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: "Собеседник"

        // Matches the last fallback in showChatNotification, keeping the sender Person key the
        // same across redraws.
        val senderKey = intent.getStringExtra(EXTRA_SENDER_KEY)
            ?.takeIf { it.isNotBlank() }
            ?: "chat_$chatId"

        val avatarUrl = intent.getStringExtra(EXTRA_AVATAR_URL)
            ?.takeIf { it.isNotBlank() }

        // Blocking network call: up to three requests (send, refresh, retry), each with 8 s
        // connect and read timeouts in postJson.
        val sent = sendReplyThroughApi(
            context = context,
            chatId = chatId,
            text = replyText
        )

        if (sent) {
            // The id is built from the current time, so appendMessage's duplicate check never
            // matches it and every successful reply adds an entry.
            val updatedHistory = appendMessage(
                context = context,
                chatId = chatId,
                message = StoredMessage(
                    id = "local_reply_${System.currentTimeMillis()}",
                    text = replyText,
                    timestamp = System.currentTimeMillis(),
                    senderName = "Вы",
                    senderKey = "me",
                    avatarUrl = null,
                    outgoing = true
                )
            )

            // remoteInputHistory shows the sent text under the reply field where the platform
            // supports it.
            renderChatNotification(
                context = context,
                chatId = chatId,
                notificationId = notificationId,
                senderName = senderName,
                senderKey = senderKey,
                avatarUrl = avatarUrl,
                history = updatedHistory,
                remoteInputHistory = arrayOf(replyText),
                alertUser = false
            )
        } else {
            // On failure nothing is stored. The same history is re-rendered with the failure line
            // as the newest message from "Вы" (and as content text where MessagingStyle is not
            // shown), so the user can see the reply was not delivered.
            val currentHistory = loadHistory(context, chatId)
            // Uses loadHistory rather than appendMessage, so expired messages are not pruned here
            // and nothing is saved.
            renderChatNotification(
                context = context,
                chatId = chatId,
                notificationId = notificationId,
                senderName = senderName,
                senderKey = senderKey,
                avatarUrl = avatarUrl,
                history = currentHistory,
                failureText = "Не удалось отправить: $replyText",
                alertUser = false
            )
        }
    }

    /**
     * Builds the stored message from push fields with fallbacks and appends it before rendering.
     * The sender key prefers from_user_id, then sender_username, then "chat_<chatId>"; the text
     * prefers message_text, then body, then "Новое сообщение".
     */
    private fun showChatNotification(context: Context, data: Map<String, String>) {
        val chatId = data["chat_id"]?.trim().orEmpty()
        if (chatId.isBlank()) {
            showGeneralNotification(context, data)
            return
        }

        val senderName = senderDisplayName(data)
        val senderKey = data["from_user_id"]
            ?.takeIf { it.isNotBlank() }
            ?: data["sender_username"]?.takeIf { it.isNotBlank() }
            ?: "chat_$chatId"

        val avatarUrl = normalizeUrl(data["avatar_url"])
        val messageText = data["message_text"]?.takeIf { it.isNotBlank() }
            ?: data["body"]?.takeIf { it.isNotBlank() }
            ?: "Новое сообщение"

        // Without a message_id a time-based id is made, so a repeated push is stored twice; a
        // given message_id is stored once per chat while it stays in the history.
        val messageId = data["message_id"]
            ?.takeIf { it.isNotBlank() }
            ?: "remote_${System.currentTimeMillis()}"

        // appendMessage returns the pruned list it has just saved, and that list is what gets
        // rendered.
        val history = appendMessage(
            context = context,
            chatId = chatId,
            message = StoredMessage(
                id = messageId,
                text = messageText,
                timestamp = System.currentTimeMillis(),
                senderName = senderName,
                senderKey = senderKey,
                avatarUrl = avatarUrl,
                outgoing = false
            )
        )

        // The id depends only on the chat id, so each new message replaces the chat's single
        // notification.
        renderChatNotification(
            context = context,
            chatId = chatId,
            notificationId = stableChatNotificationId(chatId),
            senderName = senderName,
            senderKey = senderKey,
            avatarUrl = avatarUrl,
            history = history,
            alertUser = true
        )
    }

    /**
     * Draws or redraws one chat notification from a history list. The avatar is loaded first
     * because it serves both as the sender Person icon and as the large icon. alertUser false
     * makes the update silent, failureText is shown but never stored, and remoteInputHistory is
     * set only when given.
     */
    private fun renderChatNotification(
        context: Context,
        chatId: String,
        notificationId: Int,
        senderName: String,
        senderKey: String,
        avatarUrl: String?,
        history: List<StoredMessage>,
        failureText: String? = null,
        remoteInputHistory: Array<CharSequence>? = null,
        alertUser: Boolean = true
    ) {
        ensureChannels(context)

        // May download on a cache miss; never null, because it falls back to a drawn placeholder.
        val avatarBitmap = loadAvatar(
            context = context,
            rawUrl = avatarUrl,
            displayName = senderName
        )

        val senderPerson = Person.Builder()
            .setName(senderName)
            .setKey(senderKey)
            .setIcon(IconCompat.createWithBitmap(avatarBitmap))
            .setImportant(true)
            .build()

        // The user's own Person: MessagingStyle takes it as the conversation owner, and outgoing
        // messages are attributed to it.
        val mePerson = Person.Builder()
            .setName("Вы")
            .setKey("me")
            .setImportant(true)
            .build()

        // An empty history (nothing stored yet, or stored JSON loadHistory could not parse) is
        // replaced by one placeholder message, so messageSource.last() below always has an
        // element.
        val messageSource = if (history.isEmpty()) {
            listOf(
                StoredMessage(
                    id = "empty",
                    text = "Новое сообщение",
                    timestamp = System.currentTimeMillis(),
                    senderName = senderName,
                    senderKey = senderKey,
                    avatarUrl = avatarUrl,
                    outgoing = false
                )
            )
        } else {
            history
        }

        // Titled with the sender's name; messages are added in stored order, oldest first.
        val messagingStyle = NotificationCompat.MessagingStyle(mePerson)
            .setConversationTitle(senderName)

        messageSource.forEach { message ->
            messagingStyle.addMessage(
                NotificationCompat.MessagingStyle.Message(
                    message.text,
                    message.timestamp,
                    if (message.outgoing) mePerson else senderPerson
                )
            )
        }

        // Platform MessagingStyle replaces the content text with the latest message, so the
        // failure line joins the shown conversation. It is never stored in the history.
        if (failureText != null) {
            messagingStyle.addMessage(failureText, System.currentTimeMillis(), mePerson)
        }

        // Content text for views that do not use MessagingStyle: the failure line if any,
        // otherwise the newest message.
        val displayedText = failureText ?: messageSource.last().text

        // The deep link is restricted to this app's package; CLEAR_TOP with SINGLE_TOP lets an
        // existing activity at the top receive the link instead of stacking another.
        val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(chatDeepLink(chatId))).apply {
            setPackage(context.packageName)
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }

        // notificationId as request code gives each chat its own PendingIntent, and
        // FLAG_UPDATE_CURRENT lets a redraw for the same chat replace its extras.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            immutablePendingIntentFlags()
        )

        // Explicit broadcast to ReelunzaReplyReceiver; the extras are exactly the ones
        // handleInlineReply reads back.
        val replyIntent = Intent(context, ReelunzaReplyReceiver::class.java).apply {
            action = ACTION_INLINE_REPLY
            putExtra(EXTRA_CHAT_ID, chatId)
            putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(EXTRA_SENDER_NAME, senderName)
            putExtra(EXTRA_SENDER_KEY, senderKey)
            putExtra(EXTRA_AVATAR_URL, avatarUrl)
        }

        // Request code is notificationId plus REQUEST_REPLY_OFFSET, for example 100,123 + 40,000 =
        // 140,123; the intent must be mutable so the system can add the typed RemoteInput text.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_REPLY_OFFSET + notificationId,
            replyIntent,
            mutablePendingIntentFlags()
        )

        val remoteInput = RemoteInput.Builder(KEY_TEXT_REPLY)
            .setLabel("Ответить")
            .build()

        // SEMANTIC_ACTION_REPLY marks this as a reply action, and setShowsUserInterface(false)
        // declares that handling it opens no activity.
        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification,
            "Ответить",
            replyPendingIntent
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()

        // Counts incoming messages in the shown history, at least 1. Example: 4 incoming and 2
        // outgoing give 4, which also triggers the "4 сообщений" subtext below.
        val unreadCount = messageSource.count { !it.outgoing }.coerceAtLeast(1)

        // setShortcutId links the notification to the conversation shortcut id "chat_<chatId>".
        val builder = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.rgb(39, 139, 245))
            .setContentTitle(senderName)
            .setContentText(displayedText)
            .setStyle(messagingStyle)
            .setLargeIcon(avatarBitmap)
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setWhen(messageSource.last().timestamp)
            .setShowWhen(true)
            .setNumber(unreadCount)
            .setShortcutId("chat_$chatId")
            .addAction(replyAction)

        // Before Android 8 there are no channels, so the chat sound is set per notification; from
        // 8 on it comes from the chat channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(chatSoundUri(context))
        }

        // Reply redraws pass false so updating the notification does not sound or vibrate again.
        if (!alertUser) {
            builder.setSilent(true)
            builder.setOnlyAlertOnce(true)
        }

        // Subtext appears only with two or more incoming messages; the word form stays the same
        // whatever the count.
        if (unreadCount > 1) {
            builder.setSubText("$unreadCount сообщений")
        }

        if (remoteInputHistory != null) {
            builder.setRemoteInputHistory(remoteInputHistory)
        }

        // Posting under an existing id replaces that notification.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, builder.build())
    }

    /**
     * One notification for non-chat pushes. Title, body and deep link fall back to defaults when
     * blank; an image that downloads within the timeouts becomes a round large icon and, for
     * open_video, also a big picture.
     */
    private fun showGeneralNotification(context: Context, data: Map<String, String>) {
        ensureChannels(context)

        val title = data["title"]?.takeIf { it.isNotBlank() } ?: "Reelunza"
        val body = data["body"]?.takeIf { it.isNotBlank() } ?: "Новое уведомление"
        val deepLink = data["deep_link"]?.takeIf { it.isNotBlank() }
            ?: fallbackDeepLink(data)

        // A numeric notification_id wins; otherwise the id hashes action, video_id and title
        // together, so pushes sharing all three replace each other.
        val notificationId = data["notification_id"]?.toIntOrNull()
            ?: abs((data["action"].orEmpty() + data["video_id"].orEmpty() + title).hashCode())

        // image_url is preferred over thumbnail_url; normalizeUrl turns a path starting with /
        // into an API URL and returns null for other forms, which means no image.
        val imageUrl = normalizeUrl(data["image_url"]?.takeIf { it.isNotBlank() } ?: data["thumbnail_url"])
        val remoteBitmap = loadRemoteBitmap(imageUrl)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            setPackage(context.packageName)
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            immutablePendingIntentFlags()
        )

        // DEFAULT_SOUND applies before Android 8; from 8 on the channel's settings decide, and
        // ensureChannels gives this channel no custom sound.
        val builder = NotificationCompat.Builder(context, GENERAL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.rgb(39, 139, 245))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)

        if (remoteBitmap != null) {
            builder.setLargeIcon(circleCrop(remoteBitmap, AVATAR_SIZE))

            if (data["action"] == "open_video") {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(remoteBitmap)
                        .setSummaryText(body)
                )
            }
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, builder.build())
    }

    /**
     * Posts the reply as JSON to /chats/<chatId>/messages with the stored access token. On 401 it
     * refreshes the tokens once and retries; otherwise, or if the refresh fails, the first
     * response decides. Only a 2xx status counts as sent, and a network error gives code 0 and
     * false.
     */
    private fun sendReplyThroughApi(context: Context, chatId: String, text: String): Boolean {
        // The body, including client_message_id built from time and the text's hash, is reused for
        // the retry, so both attempts carry the same id.
        val body = JSONObject()
            .put("text", text)
            .put("client_message_id", "android_reply_${System.currentTimeMillis()}_${abs(text.hashCode())}")
            .toString()

        var token = readFlutterString(context, ACCESS_TOKEN_KEY)
        // Without an access token no request is made and the reply counts as not sent.
        if (token.isBlank()) return false

        val firstResponse = postJson(
            url = "${apiBaseUrl()}/chats/$chatId/messages",
            accessToken = token,
            body = body
        )

        if (firstResponse.code == 401 && refreshAccessToken(context)) {
            token = readFlutterString(context, ACCESS_TOKEN_KEY)

            val retryResponse = postJson(
                url = "${apiBaseUrl()}/chats/$chatId/messages",
                accessToken = token,
                body = body
            )

            return retryResponse.code in 200..299
        }

        return firstResponse.code in 200..299
    }

    /**
     * Exchanges the stored refresh token at /auth/refresh. Both new tokens must be non-blank
     * before anything is saved, a missing expires_in is stored as 0, and an unparsable body gives
     * false. Tokens go under the flutter.-prefixed keys, which readFlutterString checks first.
     */
    private fun refreshAccessToken(context: Context): Boolean {
        val refreshToken = readFlutterString(context, REFRESH_TOKEN_KEY)
        if (refreshToken.isBlank()) return false

        val body = JSONObject()
            .put("refresh_token", refreshToken)
            .toString()

        val response = postJson(
            url = "${apiBaseUrl()}/auth/refresh",
            accessToken = null,
            body = body
        )

        if (response.code !in 200..299) return false

        return try {
            val json = JSONObject(response.body)
            val newAccessToken = json.optString("access_token").trim()
            val newRefreshToken = json.optString("refresh_token").trim()
            val expiresIn = json.optInt("expires_in", 0)

            if (newAccessToken.isBlank() || newRefreshToken.isBlank()) {
                false
            } else {
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the readFlutterString call right after the refresh sees the new
                // token.
                context.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(ACCESS_TOKEN_KEY, newAccessToken)
                    .putString(REFRESH_TOKEN_KEY, newRefreshToken)
                    .putLong(EXPIRES_IN_KEY, expiresIn.toLong())
                    .apply()

                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Sends one POST and reads the whole response as text. Statuses of 400 and above are read from
     * errorStream, which may be null and then gives an empty body. Any exception, including
     * timeouts and unreachable hosts, becomes code 0, which no caller treats as success.
     */
    private fun postJson(url: String, accessToken: String?, body: String): ApiResponse {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

            // The refresh call passes null, so its request has no Authorization header.
            if (!accessToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
            }

            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            ApiResponse(code, text)
        } catch (_: Exception) {
            ApiResponse(0, "")
        }
    }

    /**
     * Returns the value under the key, else under the key without its flutter. prefix, else an
     * empty string. Example: ACCESS_TOKEN_KEY reads flutter.reelunza_access_token, then
     * reelunza_access_token.
     */
    private fun readFlutterString(context: Context, key: String): String {
        val prefs = context.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
        prefs.getString(key, null)?.takeIf { it.isNotBlank() }?.let { return it }
        return prefs.getString(key.removePrefix("flutter."), null).orEmpty()
    }

    /**
     * Drops entries older than HISTORY_TTL_MS, adds the message unless its id is already present,
     * trims from the front to MAX_HISTORY_MESSAGES and saves. Pruning first means expired messages
     * never take a slot. Example: 7 fresh entries plus a new message make 8, and the oldest is
     * removed.
     */
    private fun appendMessage(
        context: Context,
        chatId: String,
        message: StoredMessage
    ): List<StoredMessage> {
        val now = System.currentTimeMillis()
        val items = loadHistory(context, chatId)
            .filter { now - it.timestamp <= HISTORY_TTL_MS }
            .toMutableList()

        if (items.none { it.id == message.id }) {
            items.add(message)
        }

        // Entries stay in insertion order, so index 0 is the oldest.
        while (items.size > MAX_HISTORY_MESSAGES) {
            items.removeAt(0)
        }

        saveHistory(context, chatId, items)
        return items
    }

    /**
     * Parses the stored JSON array into messages, skipping non-object entries and blank texts, and
     * filling missing fields with defaults such as id "msg_<index>". Malformed JSON gives an empty
     * list rather than an exception.
     */
    private fun loadHistory(context: Context, chatId: String): List<StoredMessage> {
        val prefs = context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(historyKey(chatId), null) ?: return emptyList()

        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val text = item.optString("text").trim()
                    if (text.isBlank()) continue

                    // A missing timestamp defaults to the load time, so appendMessage's age filter
                    // treats such an entry as new.
                    add(
                        StoredMessage(
                            id = item.optString("id").takeIf { it.isNotBlank() } ?: "msg_$index",
                            text = text,
                            timestamp = item.optLong("timestamp", System.currentTimeMillis()),
                            senderName = item.optString("senderName")
                                .takeIf { it.isNotBlank() } ?: "Собеседник",
                            senderKey = item.optString("senderKey")
                                .takeIf { it.isNotBlank() } ?: "sender",
                            avatarUrl = item.optString("avatarUrl")
                                .trim()
                                .takeIf { it.isNotBlank() },
                            outgoing = item.optBoolean("outgoing", false)
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Overwrites the chat's whole array; a null avatarUrl is written as an empty string, which
     * loadHistory turns back into null.
     */
    private fun saveHistory(
        context: Context,
        chatId: String,
        messages: List<StoredMessage>
    ) {
        val array = JSONArray()

        messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("text", message.text)
                    .put("timestamp", message.timestamp)
                    .put("senderName", message.senderName)
                    .put("senderKey", message.senderKey)
                    .put("avatarUrl", message.avatarUrl ?: "")
                    .put("outgoing", message.outgoing)
            )
        }

        context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(historyKey(chatId), array.toString())
            .apply()
    }

    /**
     * Returns a circular avatar: a cached PNG for the URL if it decodes, else a download cropped
     * to AVATAR_SIZE and written to the cache, else a placeholder with the name's initial. A
     * cached file that fails to decode falls through to a fresh download.
     */
    private fun loadAvatar(
        context: Context,
        rawUrl: String?,
        displayName: String
    ): Bitmap {
        val url = normalizeUrl(rawUrl)
        if (url != null) {
            val cachedFile = cachedAvatarFile(context, url)
            if (cachedFile.exists()) {
                BitmapFactory.decodeFile(cachedFile.absolutePath)?.let { return it }
            }

            val remote = loadRemoteBitmap(url)
            if (remote != null) {
                val circle = circleCrop(remote, AVATAR_SIZE)
                try {
                    cachedFile.parentFile?.mkdirs()
                    FileOutputStream(cachedFile).use { stream ->
                        circle.compress(Bitmap.CompressFormat.PNG, 95, stream)
                    }
                } catch (_: Throwable) {
                    // Кэш аватара не должен ронять уведомление.
                }
                return circle
            }
        }

        return placeholderAvatar(displayName, AVATAR_SIZE)
    }

    /**
     * Downloads and decodes an image with 2.5 s timeouts, following redirects. Returns null for a
     * null, blank or non-HTTP URL, a network error, or data BitmapFactory cannot decode.
     */
    private fun loadRemoteBitmap(rawUrl: String?): Bitmap? {
        val url = normalizeUrl(rawUrl) ?: return null

        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 2500
            connection.readTimeout = 2500
            connection.instanceFollowRedirects = true

            connection.inputStream.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Scales the source to cover a size by size square, centres it, and paints a circle through a
     * shader, leaving the corners transparent. Example: a 400×200 source with size 192 gives scale
     * max(0.48, 0.96) = 0.96, a 384×192 image, dx = (192 − 384) / 2 = −96 and dy = 0, so the
     * middle 192 px are kept.
     */
    private fun circleCrop(source: Bitmap, size: Int): Bitmap {
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        val shader = BitmapShader(
            source,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP
        )

        val srcW = source.width.toFloat()
        val srcH = source.height.toFloat()
        val scale = max(size.toFloat() / srcW, size.toFloat() / srcH)
        val dx = (size.toFloat() - srcW * scale) / 2f
        val dy = (size.toFloat() - srcH * scale) / 2f

        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(dx, dy)
        }

        shader.setLocalMatrix(matrix)
        paint.shader = shader

        val center = size / 2f
        canvas.drawCircle(center, center, center, paint)

        return output
    }

    /**
     * Draws a filled circle in one of five colours chosen by the name's hash, with the name's
     * first character uppercased in white, or "R" for a blank name. The same name always gets the
     * same colour.
     */
    private fun placeholderAvatar(name: String, size: Int): Bitmap {
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        val colors = intArrayOf(
            Color.rgb(39, 139, 245),
            Color.rgb(0, 160, 120),
            Color.rgb(230, 126, 34),
            Color.rgb(141, 92, 246),
            Color.rgb(214, 67, 93)
        )

        paint.color = colors[abs(name.hashCode()) % colors.size]
        paint.style = Paint.Style.FILL
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

        val initial = name
            .trim()
            .firstOrNull()
            ?.uppercaseChar()
            ?.toString()
            ?: "R"

        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = size * 0.44f
        paint.typeface = Typeface.DEFAULT_BOLD

        // Baseline that centres the glyph vertically: ascent is negative, so subtracting the mean
        // of ascent and descent places the baseline below the centre by half the text height.
        val y = size / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(initial, size / 2f, y, paint)

        return output
    }

    /**
     * The file name is the hex SHA-256 of the URL, so each distinct URL maps to its own cached PNG
     * and a changed URL gets a new file.
     */
    private fun cachedAvatarFile(context: Context, url: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

        return File(File(context.cacheDir, "reelunza_avatars"), "$digest.png")
    }

    /**
     * Creates the two channels on Android 8 and later, only when missing, so an existing channel
     * keeps the settings it was created with or the user changed. Called before each notification
     * is posted.
     */
    private fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (manager.getNotificationChannel(CHAT_CHANNEL_ID) == null) {
            // Communication-instant usage marks the chat sound as a message alert.
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build()

            manager.createNotificationChannel(
                NotificationChannel(
                    CHAT_CHANNEL_ID,
                    "Чаты",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Сообщения Reelunza"
                    enableVibration(true)
                    setSound(chatSoundUri(context), audioAttributes)
                }
            )
        }

        if (manager.getNotificationChannel(GENERAL_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    GENERAL_CHANNEL_ID,
                    "Уведомления",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Уведомления Reelunza"
                    enableVibration(true)
                }
            )
        }
    }

    private fun senderDisplayName(data: Map<String, String>): String {
        data["sender_display_name"]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        data["sender_name"]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        data["sender_username"]?.trim()?.takeIf { it.isNotBlank() }?.let { return "@$it" }
        return "Собеседник"
    }

    /**
     * Trims the value; absolute http(s) URLs pass unchanged, paths starting with / get
     * apiBaseUrl() prefixed, and anything else, including blank input, becomes null. Example:
     * "/media/a.png" becomes apiBaseUrl() + "/media/a.png".
     */
    private fun normalizeUrl(rawUrl: String?): String? {
        val value = rawUrl?.trim().orEmpty()
        if (value.isBlank()) return null

        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            value.startsWith("/") -> "${apiBaseUrl()}$value"
            else -> null
        }
    }

    /**
     * Used when the push has no deep_link. Only open_chat, open_video and open_profile map to
     * specific screens; other actions open the notifications screen. An open_chat push reaches
     * this only with a blank chat_id, since handleFcmMessage routes the others to the chat path.
     */
    private fun fallbackDeepLink(data: Map<String, String>): String {
        return when (data["action"]) {
            "open_chat" -> chatDeepLink(data["chat_id"].orEmpty())
            "open_video" -> {
                val shareHash = data["share_hash"].orEmpty()
                if (shareHash.isBlank()) {
                    "reelunza://notifications"
                } else {
                    "reelunza://video/$shareHash"
                }
            }
            "open_profile" -> {
                // A non-blank user_id takes precedence and from_user_id is the fallback.
                val userId = data["user_id"]?.takeIf { it.isNotBlank() }
                    ?: data["from_user_id"].orEmpty()
                "reelunza://profile/$userId"
            }
            else -> "reelunza://notifications"
        }
    }

    /**
     * The JVM system property reelunza.api_base_url, when set, points the API at another host,
     * such as a local stand-in. Unset, the fixed URL stays.
     */
    private fun apiBaseUrl(): String = System.getProperty("reelunza.api_base_url") ?: API_BASE_URL

    /**
     * Same link scheme for chat notification taps and the open_chat fallback.
     */
    private fun chatDeepLink(chatId: String): String {
        return "reelunza://chat/$chatId"
    }

    /**
     * Points at the app's raw sound resource, used by the chat channel and by chat notifications
     * before Android 8.
     */
    private fun chatSoundUri(context: Context): Uri {
        return Uri.parse(
            "android.resource://${context.packageName}/${R.raw.telegram_soundin}"
        )
    }

    /**
     * One preferences entry per chat id.
     */
    private fun historyKey(chatId: String): String {
        return "chat_${chatId}_messages"
    }

    /**
     * Maps a chat id into 100000..899999 through its string hash, so the same chat always reuses
     * one notification id. Example: a hash of 1,234,567 gives 1,234,567 % 800,000 + 100,000 =
     * 534,567.
     */
    private fun stableChatNotificationId(chatId: String): Int {
        return abs("reelunza_chat_$chatId".hashCode()) % 800000 + 100000
    }

    /**
     * From API level S (Android 12) a mutability flag is required; the reply intent must be
     * mutable so the system can add the RemoteInput results.
     */
    private fun mutablePendingIntentFlags(): Int {
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        return flags
    }

    /**
     * The content intents need no changes by the system, so they are immutable.
     */
    private fun immutablePendingIntentFlags(): Int {
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * Added to the notification id to form the reply broadcast's request code in
     * renderChatNotification.
     */
    private const val REQUEST_REPLY_OFFSET = 40_000
}
