/*
 * Launches MainActivity through AppHost before each test and checks the splash, the JS app start,
 * the notification permission request and how notification taps become FirebaseNotificationOpened
 * events in JS. eventsSentBy brackets a step by the size of JsRuntime.calls, so each assertion
 * sees only the events that step caused. tap builds an intent from key=value words and delivers it
 * as Android does: pause, then onNewIntent, then resume. The repeat tests depend on order: an
 * identical tap inside 2000 ms is dropped, and a tap already handled is not sent again on a later
 * resume.
 */
package com.pelvidor.app

import android.Manifest
import android.view.ContextThemeWrapper
import com.pelvidor.app.stubs.AppHost
import com.pelvidor.app.stubs.JsRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = AppHost.launch() as MainActivity
    }

    /** The FirebaseNotificationOpened events that [step] sends to JS. */
    private fun eventsSentBy(step: () -> Unit): List<Map<*, *>> {
        val before = JsRuntime.calls.size
        step()
        // Any emitted event with another name fails the assert inside map. The payload is the
        // emit's second argument.
        return JsRuntime.calls.drop(before).filter { it.target == "RCTDeviceEventEmitter.emit" }
            .map { assertEquals("FirebaseNotificationOpened", it.args[0]); it.args[1] as Map<*, *> }
    }

    private fun tap(vararg words: String) = eventsSentBy { AppHost.deliver(AppHost.intent(words.toList())) }

    @Test
    fun launchShowsTheSplashStartsUmyAndAsksForNotifications() {
        // The splash dialog runs under BootTheme while the activity itself has switched to
        // AppTheme.
        assertEquals(R.style.BootTheme, (ShadowDialog.getLatestDialog().context as ContextThemeWrapper).themeResId)
        assertEquals(R.style.AppTheme, activity.themeResId)
        assertTrue(JsRuntime.calls.any { it.target == "AppRegistry.runApplication" && it.args[0] == "Umy" })
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun permissionAnswersAreLogged() {
        // An "empty" answer passes no permissions and no results, and it is logged the same way as
        // a denial.
        for ((answer, logged) in listOf("granted" to "granted", "denied" to "denied", "empty" to "denied")) {
            ShadowLog.clear()
            AppHost.answerPermission(activity, answer)
            assertEquals(listOf("POST_NOTIFICATIONS permission $logged"),
                ShadowLog.getLogsForTag("UmyApp:").map { it.msg })
        }
    }

    @Test
    fun notificationTapSendsItsFieldsToJs() {
        val event = tap("from_notification=true", "type=order", "order_id=42", "message_id=m1",
            "notification_data={\"id\":7}", "title=Paid", "body=Order_42_paid").single()
        // timestamp is removed before comparing because it depends on the clock. order_id and
        // message_id arrive in JS as orderId and messageId.
        assertEquals(mapOf("type" to "order", "orderId" to "42", "messageId" to "m1", "data" to "{\"id\":7}",
            "title" to "Paid", "body" to "Order_42_paid"), event - "timestamp")
        assertTrue(event["timestamp"] as Double > 0)
    }

    @Test
    fun notificationTapWithoutExtrasGetsTheDefaults() {
        val event = tap("from_notification=true").single()
        // Missing extras are not all handled alike: the ids become null, while data, title and
        // body get non-null fallbacks.
        assertEquals(mapOf("type" to "unknown", "orderId" to null, "messageId" to null, "data" to "{}",
            "title" to "新消息", "body" to ""), event - "timestamp")
    }

    @Test
    fun sameNotificationWithin2000msIsSentOnce() {
        // Taps are compared by content. A repeat of "a" is dropped, "b" is new, and a tap with no
        // extras counts as its own notification, dropped too when repeated.
        assertEquals(1, tap("from_notification=true", "notification_data=a").size)
        assertEquals(0, tap("from_notification=true", "notification_data=a").size)
        assertEquals(1, tap("from_notification=true", "notification_data=b").size)
        assertEquals(1, tap("from_notification=true").size)
        assertEquals(0, tap("from_notification=true").size)
    }

    @Test
    fun aHandledNotificationIsNotSentAgainWhenTheAppComesBack() {
        assertEquals(1, tap("from_notification=true", "notification_data=a").size)
        // 2100 ms is past the 2000 ms window, so silence on resume comes from the tap being marked
        // handled, not from the time check.
        AppHost.passTime(2100)
        assertEquals(0, eventsSentBy { AppHost.controller!!.pause().resume() }.size)
    }

    @Test
    fun notificationClickedActionSendsAndAPlainIntentDoesNot() {
        // The NOTIFICATION_CLICKED action alone is enough to send an event, and with
        // from_notification as well it still sends only once. Extras without either of them send
        // nothing.
        assertEquals("order", tap("action=com.pelvidor.app.NOTIFICATION_CLICKED", "type=order").single()["type"])
        assertEquals(1, tap("from_notification=true", "action=com.pelvidor.app.NOTIFICATION_CLICKED").size)
        assertEquals(0, tap("type=order").size)
    }
}
