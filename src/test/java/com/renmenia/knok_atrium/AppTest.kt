/*
 * Robolectric tests exercise MainActivity through the method-channel handlers its Flutter engine
 * registers, and exercise VideoActivity directly through its session callbacks and views. A
 * Dart-side call is imitated by looking up the channel's handler in the stub messenger and passing
 * an Answer that records the reply. Video results reach MainActivity through the shadow's recorded
 * started activity. Finish events come from a local Pusher-protocol server, started once for the
 * class, and the tests poll for them with await.
 */
package com.renmenia.knok_atrium

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.*
import com.opentok.android.Stream
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pusher.PusherServer
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Keeps the last reply. notImplemented stores the string "notImplemented", so one assertEquals
     * can check either kind of reply.
     */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        override fun success(result: Any?) { value = result }
        override fun notImplemented() { value = "notImplemented" }
    }

    /**
     * Built anew for each test. setup runs onCreate, where the stub FlutterActivity calls
     * configureFlutterEngine.
     */
    private val main = buildActivity(MainActivity::class.java).setup().get()

    /**
     * Throws a NullPointerException if nothing is registered under the channel name.
     */
    private fun call(method: String, vararg args: Pair<String, String>, channel: String = "com.renmenia.knok_atrium/opentok") =
        Answer().also { main.flutterEngine!!.dartExecutor.binaryMessenger.handlers[channel]!!.onMethodCall(MethodCall(method, mapOf(*args)), it) }

    private fun video(vararg extras: Pair<String, String>) =
        buildActivity(VideoActivity::class.java, Intent().apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    /**
     * Checks up to 200 times, idling the main looper and sleeping 50 ms after each miss, so the
     * wait lasts at most about 10 seconds. The final assert fails the test if the condition never
     * held.
     */
    private fun await(done: () -> Boolean) {
        repeat(200) { if (!done()) { shadowOf(getMainLooper()).idle(); Thread.sleep(50) } }
        assertTrue(done())
    }

    @Test fun flavor() {
        assertEquals("production", call("getFlavor", channel = "flavor").value)
        assertEquals("notImplemented", call("other", channel = "flavor").value)
    }

    @Test fun openVideoChat() {
        call("openVideoChat", "videoToken" to "T", "sessionID" to "S", "appointmentId" to "7", "tenant" to "acme")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(10, started.requestCode)
        assertEquals(VideoActivity::class.java.name, started.intent.component!!.className)
        assertEquals(listOf("T", "S", "7", "acme"), listOf("videoToken", "sessionId", "appointmentId", "tenant").map { started.intent.getStringExtra(it) })
    }

    @Test fun restartCall() {
        assertEquals("notImplemented", call("other").value)
        val answer = call("restartCall", "tenant" to "acme", "appointmentId" to "7")
        call("openVideoChat")
        // trigger returns how many open subscribers got the event, so waiting for 1 waits until
        // the app has subscribed to the tenant's channel.
        await { server.trigger("acme-appointments", "finish-event-7") == 1 }
        await { answer.value == "finished" }
    }

    @Test fun callEnd() {
        // Each pair is a result code returned from VideoActivity and the reply expected on the
        // pending openVideoChat call. Only 5 gives finished here.
        for ((code, expected) in listOf(401 to "restart", 5 to "finished", 0 to "restart")) {
            val answer = call("openVideoChat")
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, code, Intent())
            assertEquals(expected, answer.value)
        }
    }

    @Test fun startsCall() {
        assertEquals(1, video().findViewById<FrameLayout>(R.id.publisher_container)!!.childCount)
    }

    @Test fun otherSide() {
        val v = video()
        val subscriber = v.findViewById<FrameLayout>(R.id.subscriber_container)!!
        val warnings = listOf(R.id.warning_text_top, R.id.warning_text_bottom).map { v.findViewById<TextView>(it)!! }
        fun shown() = warnings.map { it.visibility == View.VISIBLE }
        // A drop before any stream arrives must leave both warnings hidden.
        v.onStreamDropped(null, Stream())
        assertEquals(listOf(false, false), shown())
        // Two received streams still leave only one subscriber view.
        repeat(2) { v.onStreamReceived(null, Stream()) }
        assertEquals(1, subscriber.childCount)
        v.onStreamDropped(null, Stream())
        assertEquals(0, subscriber.childCount)
        assertEquals(listOf(true, true), shown())
        assertEquals(listOf(R.string.call_interrupted, R.string.please_wait).map(v::getString), warnings.map { it.text.toString() })
        v.onStreamReceived(null, Stream())
        assertEquals(listOf(false, false), shown())
    }

    @Test fun hangUp() {
        val v = video()
        v.findViewById<View>(R.id.hang_up_btn)!!.performClick()
        // 401 is also the code that callEnd expects to map to restart.
        assertEquals(401, shadowOf(v).resultCode)
        assertTrue(v.isFinishing)
    }

    @Test fun finishEvent() {
        val v = video("tenant" to "beta", "appointmentId" to "8")
        await { server.trigger("beta-appointments", "finish-event-8") == 1 }
        await { v.isFinishing }
        // 5 is the code callEnd maps to finished.
        assertEquals(5, shadowOf(v).resultCode)
    }

    companion object {
        private val server = PusherServer("127.0.0.1", 6001)

        @BeforeClass @JvmStatic fun startServer() {
            // Set before any test builds an activity, since activities are created only inside the
            // test methods.
            System.setProperty("pusher.host", "127.0.0.1")
            server.start()
            // Blocks until onStart counts the latch down, or for at most 9 seconds.
            server.started.await(9, SECONDS)
        }
    }
}
