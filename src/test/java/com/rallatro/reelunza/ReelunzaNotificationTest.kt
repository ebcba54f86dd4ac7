/*
 * Drives ReelunzaMessagingService with FCM data maps under Robolectric, then reads back the single
 * notification from the shadow NotificationManager to check its messaging style, channel, deep
 * link, icons and reply action. Before each test a python chat API stub is started. It prints its
 * address on the first stdout line, and that address becomes the reelunza.api_base_url system
 * property. Each later stdout line reports a reply the stub stored, so tests read stubOut to check
 * what reached the server. Replies need tokens, which tests write into the
 * FlutterSharedPreferences file under flutter.-prefixed keys.
 */
package com.rallatro.reelunza

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.io.BufferedReader
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Pushes arrive through the FCM service and replies through the notification's own action. Native
 * graphics, so that the avatars are really drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReelunzaNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Files written here are fetched through the stub by paths such as "/anna.png"; the directory
     * is removed after each test.
     */
    private val media = Files.createTempDirectory("reelunza-media").toFile()
    private lateinit var stub: Process
    private lateinit var stubOut: BufferedReader

    @Before
    fun startChatApiStub() {
        // The stub gets "access-1" and "refresh-1" as arguments, and the tests treat exactly these
        // as the access and refresh tokens the server accepts.
        stub = ProcessBuilder("python3", "stubs/chat_api.py", "0", "access-1", "refresh-1", media.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        stubOut = stub.inputStream.bufferedReader(Charsets.UTF_8)
        // readLine blocks until the stub reports its address, so no test can push or reply before
        // the base URL is set.
        System.setProperty("reelunza.api_base_url", stubOut.readLine().substringAfter("listening on "))
    }

    @After
    fun stopChatApiStub() {
        // Destroying the process is what stops it; otherwise each test would leave a stub running.
        stub.destroy()
        media.deleteRecursively()
    }

    /**
     * Cancelling first leaves only this push's notification for single(), which fails on zero or
     * several; chat history kept in preferences is not cleared by cancelAll, so repeated chat
     * pushes accumulate messages.
     */
    private fun push(data: Map<String, String>): Notification {
        manager.cancelAll()
        Robolectric.setupService(ReelunzaMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender").setData(data).build())
        return shadowOf(manager).allNotifications.single()
    }

    /**
     * Extra pairs are added after the base map, so a key given in extra overrides the default.
     */
    private fun chatPush(vararg extra: Pair<String, String>) =
        push(mapOf("action" to "open_chat", "chat_id" to "42", "sender_name" to "Анна") + extra)

    /**
     * The !! makes a test fail at once if the notification was not built with MessagingStyle.
     */
    private fun messages(notification: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!.messages

    /**
     * savedIntent is the Intent wrapped by the content PendingIntent, so its data is the deep link
     * a tap would open.
     */
    private fun deepLink(notification: Notification) = shadowOf(notification.contentIntent).savedIntent.dataString

    private fun largeIcon(notification: Notification) =
        (notification.getLargeIcon().loadDrawable(app) as BitmapDrawable).bitmap

    /**
     * The centre is sampled because circle cropping leaves the corners transparent.
     */
    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * commit writes synchronously, so the tokens are in place before the reply broadcast reads
     * them on its background thread.
     */
    private fun tokens(access: String, refresh: String) {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.reelunza_access_token", access)
            .putString("flutter.reelunza_refresh_token", refresh)
            .commit()
    }

    /** Types [text] into the reply action as the system does; returns the re-posted notification. */
    private fun reply(notification: Notification, text: String, waitMs: Long = 10_000): Notification? {
        // single() also asserts that the reply is the notification's only action.
        val action = notification.actions.single()
        val fillIn = Intent()
        // Stores the text under KEY_TEXT_REPLY in the fill-in intent, the same way the system
        // delivers typed input to the receiver.
        android.app.RemoteInput.addResultsToIntent(
            action.remoteInputs,
            fillIn,
            Bundle().apply { putCharSequence(ReelunzaNotificationHelper.KEY_TEXT_REPLY, text) }
        )
        // The receiver finishes on its own thread through goAsync, so the result is awaited by
        // polling rather than checked right after send.
        action.actionIntent.send(app, 0, fillIn)
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Identity comparison detects the re-post: the old object is still returned until the
            // helper posts a new one.
            shadowOf(manager).allNotifications.singleOrNull()?.takeIf { it !== notification }?.let { return it }
            Thread.sleep(20)
        }
        // null means nothing was re-posted before the deadline, which the blank-reply case
        // expects.
        return null
    }

    @Test
    fun chatPushPostsOneConversationPerChat() {
        val first = chatPush("message_text" to "Привет", "message_id" to "m1")
        // A first message carries no count subtext; the second push below gives "2 сообщений".
        assertNull(first.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))

        val notification = chatPush("message_text" to "Ты тут?", "message_id" to "m2")
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals("Анна", style.conversationTitle)
        assertEquals(listOf("Привет", "Ты тут?"), style.messages.map { it.text.toString() })
        assertEquals("2 сообщений", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        val replyAction = notification.actions.single()
        assertEquals("Ответить", replyAction.title)
        assertEquals(ReelunzaNotificationHelper.KEY_TEXT_REPLY, replyAction.remoteInputs.single().resultKey)
        assertEquals("reelunza_chats_soundin_v1", notification.channelId)
        assertEquals(
            Uri.parse("android.resource://com.rallatro.reelunza/${R.raw.telegram_soundin}"),
            manager.getNotificationChannel(notification.channelId).sound
        )
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals("reelunza://chat/42", open.dataString)
        assertEquals("com.rallatro.reelunza", open.`package`)
    }

    @Test
    fun otherPushPostsPlainNotification() {
        push(mapOf("action" to "open_video", "title" to "Новое видео", "body" to "Смотри", "share_hash" to "h1",
            "notification_id" to "7"))
        // notification_id "7" becomes the notification id, so it is looked up directly.
        val notification = shadowOf(manager).getNotification(7)
        assertEquals("Новое видео", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Смотри", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("reelunza://video/h1", deepLink(notification))
    }

    @Test
    fun historyDropsRepeatsAndExpiredEntriesAndKeepsNewestSeven() {
        // Seeds the stored history with an entry 13 hours old; the next assertion shows it is
        // dropped.
        app.getSharedPreferences("reelunza_notification_state", 0).edit().putString(
            "chat_42_messages",
            """[{"id":"old","text":"Вчера","timestamp":${System.currentTimeMillis() - 13 * 3_600_000L}}]"""
        ).commit()
        chatPush("message_text" to "Раз", "message_id" to "m0")
        // The second push repeats message_id m0, yet only one "Раз" remains.
        assertEquals(listOf("Раз"), messages(chatPush("message_text" to "Раз", "message_id" to "m0")).map { it.text })

        (1..7).forEach { chatPush("message_text" to "Сообщение $it", "message_id" to "m$it") }
        assertEquals(
            (1..7).map { "Сообщение $it" },
            messages(shadowOf(manager).allNotifications.single()).map { it.text }
        )
    }

    @Test
    fun senderNameFallsBackFromDisplayNameToNameToUsername() {
        val names = listOf("sender_display_name" to "Анна К.", "sender_name" to "Анна", "sender_username" to "anna")
        // skipped drops the first N name pairs: display name, then name, then "@" plus username,
        // then "Собеседник" when none is given; each case uses its own chat id so histories do not
        // mix.
        listOf("Анна К.", "Анна", "@anna", "Собеседник").forEachIndexed { skipped, expected ->
            val notification = push(mapOf("action" to "open_chat", "chat_id" to "c$skipped") + names.drop(skipped))
            assertEquals(expected, messages(notification).single().person!!.name)
        }
    }

    @Test
    fun deepLinkFallsBackPerAction() {
        // An explicit deep_link wins; an empty user_id counts as absent and falls back to
        // from_user_id; open_video without a link and unknown actions open the notifications
        // screen.
        mapOf(
            mapOf("action" to "open_video", "deep_link" to "reelunza://custom") to "reelunza://custom",
            mapOf("action" to "open_video") to "reelunza://notifications",
            mapOf("action" to "open_profile", "user_id" to "u1", "from_user_id" to "u2") to "reelunza://profile/u1",
            mapOf("action" to "open_profile", "from_user_id" to "u2") to "reelunza://profile/u2",
            mapOf("action" to "open_profile", "user_id" to "", "from_user_id" to "u2") to "reelunza://profile/u2",
            mapOf("action" to "like") to "reelunza://notifications"
        ).forEach { (data, link) -> assertEquals(link, deepLink(push(data))) }
    }

    @Test
    fun avatarIsDownloadedCircleCroppedAndCachedElsePlaceholder() {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, File(media, "anna.png").outputStream())
        assertEquals(Color.RED, centre(largeIcon(chatPush("avatar_url" to "/anna.png"))))
        // The cache holds exactly one file: 192 pixels wide, transparent near the corner and red
        // in the centre.
        val cached = BitmapFactory.decodeFile(File(app.cacheDir, "reelunza_avatars").listFiles()!!.single().path)
        assertEquals(192, cached.width)
        assertEquals(Color.TRANSPARENT, cached.getPixel(2, 2))
        assertEquals(Color.RED, centre(cached))
        // With the source deleted, the next red icon can only come from the cache.
        File(media, "anna.png").delete()
        assertEquals(Color.RED, centre(largeIcon(chatPush("avatar_url" to "/anna.png"))))

        // A different sender whose avatar_url lacks the leading slash gets a placeholder instead:
        // an opaque fill near the top centre that is neither red nor white, with transparent
        // corners.
        val placeholder = largeIcon(push(mapOf("action" to "open_chat", "chat_id" to "7", "sender_name" to "Борис",
            "avatar_url" to "anna.png")))
        val fill = placeholder.getPixel(placeholder.width / 2, placeholder.height / 8)
        assertEquals(Color.TRANSPARENT, placeholder.getPixel(0, 0))
        assertEquals(255, Color.alpha(fill))
        assertTrue(fill != Color.RED && fill != Color.WHITE)
    }

    @Test
    fun imageGivesLargeIconAndBigPictureOnlyForVideo() {
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, File(media, "video.png").outputStream())
        val video = push(mapOf("action" to "open_video", "image_url" to "/video.png"))
        assertEquals(Color.BLUE, centre(largeIcon(video)))
        // Only open_video adds the BigPictureStyle template; the profile push below gets none.
        assertEquals(Notification.BigPictureStyle::class.java.name, video.extras.getString(Notification.EXTRA_TEMPLATE))

        // An empty image_url falls back to thumbnail_url.
        val profile = push(mapOf("action" to "open_profile", "image_url" to "", "thumbnail_url" to "/video.png"))
        assertEquals(Color.BLUE, centre(largeIcon(profile)))
        assertNull(profile.extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun replyIsSentStoredAndShownSilently() {
        tokens("access-1", "refresh-1")
        val notification = reply(chatPush("message_text" to "Привет", "message_id" to "m1"), "Уже иду")!!
        // The stub prints one line per stored message; this read waits for that line.
        assertEquals("stored chat=42 id=1 text=Уже иду", stubOut.readLine())
        val last = messages(notification).last()
        assertEquals("Уже иду", last.text)
        assertEquals("Вы", last.person!!.name)
        // The re-post must not alert again and must keep the reply in the remote-input history.
        assertTrue(notification.flags and Notification.FLAG_ONLY_ALERT_ONCE != 0)
        assertEquals("Уже иду", notification.extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)!!.single())
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndReplyRetried() {
        tokens("expired", "refresh-1")
        // With "expired" the first send fails, the stored refresh token is exchanged, and the
        // reply is sent again.
        val notification = reply(chatPush("message_text" to "Привет", "message_id" to "m1"), "Повтор")!!
        assertEquals("stored chat=42 id=1 text=Повтор", stubOut.readLine())
        // No second "stored" line is waiting, so the reply reached the stub once.
        assertFalse(stubOut.ready())
        assertEquals("Повтор", messages(notification).last().text)
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
        // Both tokens are rotated and expires_in is saved as 3600.
        assertTrue(prefs.getString("flutter.reelunza_access_token", "") !in setOf("", "expired"))
        assertTrue(prefs.getString("flutter.reelunza_refresh_token", "") !in setOf("", "refresh-1"))
        assertEquals(3600L, prefs.getLong("flutter.reelunza_expires_in", 0))
    }

    @Test
    fun failedReplyShowsFailureLineAndStoresNothing() {
        // No tokens are stored, so sending fails and a failure line is shown in place of the
        // reply.
        var notification = reply(chatPush("message_text" to "Привет", "message_id" to "m1"), "Без токена")!!
        assertEquals("Не удалось отправить: Без токена", messages(notification).last().text)

        tokens("expired", "unknown")
        notification = reply(notification, "Отказ")!!
        // The earlier failure line is absent, so failed replies are not kept in history; only the
        // latest shows.
        assertEquals(listOf("Привет", "Не удалось отправить: Отказ"), messages(notification).map { it.text })
        assertFalse(stubOut.ready())

        // Whitespace-only text produces no re-post within one second.
        assertNull(reply(notification, "   ", waitMs = 1_000))
    }
}
