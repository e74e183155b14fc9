/*
 * Runs one OpenTok video call screen and reports how the call ended to its caller through the
 * activity result. onCreate reads the call details from the intent, subscribes to a Pusher event
 * that ends the appointment, and then connects the session. Publishing starts once the session
 * reports that it is connected. Only one remote stream is shown at a time, and losing it shows an
 * interruption warning until another stream arrives. The hang-up button returns REJOIN, and the
 * Pusher finish event returns FINISHED.
 */
package com.renmenia.knok_atrium

import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.SubscriptionEventListener

class VideoActivity : AppCompatActivity(), Session.SessionListener {

    private var mSession: Session? = null
    private var mPublisher: Publisher? = null
    private var mSubscriber: Subscriber? = null
    private var mSessionId: String? = null
    private var mVideoToken: String? = null
    private var mTenant: String? = null
    private var mAppointmentId: String? = null
    private var mPublisherViewContainer: FrameLayout? = null
    private var mSubscriberViewContainer: FrameLayout? = null
    private var mHangUpBtn: FloatingActionButton? = null
    private var mWarningTextTop: TextView? = null
    private var mWarningTextBottom: TextView? = null
    private var mGLSurfaceView: GLSurfaceView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        // These keys match the extras MainActivity puts; a missing extra leaves its field null.
        mVideoToken = intent.extras?.getString("videoToken")
        mSessionId = intent.extras?.getString("sessionId")
        mAppointmentId = intent.extras?.getString("appointmentId")
        mTenant = intent.extras?.getString("tenant")

        val options = PusherOptions()
        options.setCluster("eu")
        System.getProperty("pusher.host")?.let { options.setHost(it).setWsPort(6001).setUseTLS(false) }
        val pusher = Pusher("YOUR_PUSHER_APP_KEY", options)

        pusher.connect()

        // Uses the same channel and event naming as MainActivity's restartCall, e.g.
        // "acme-appointments" and "finish-event-42".
        val channel: Channel = pusher.subscribe("$mTenant-appointments")

        channel.bind("finish-event-${mAppointmentId}", SubscriptionEventListener {
            Log.d("Recebido", "aqui")
            // Disconnects and returns FINISHED (5), which MainActivity reports to Dart as
            // "finished".
            finishAppointment()
        })

        configureVideoSession()
        initViews()
    }

    private fun initViews() {
        mPublisherViewContainer = findViewById(R.id.publisher_container)
        mSubscriberViewContainer = findViewById(R.id.subscriber_container)
        mHangUpBtn = findViewById(R.id.hang_up_btn)
        mWarningTextTop = findViewById(R.id.warning_text_top)
        mWarningTextBottom = findViewById(R.id.warning_text_bottom)

        mHangUpBtn?.setOnClickListener {
            mSession?.disconnect()
            // REJOIN (401) makes MainActivity reply "restart" to Dart.
            setResult(AppointmentStatus.REJOIN.code, Intent())
            finish()
        }
    }

    private fun configureVideoSession() {
        mSession = Session.Builder(this, "YOUR_OPENTOK_API_KEY", mSessionId).build()
        mSession?.setSessionListener(this)
        // connect returns before the session is connected; outcomes arrive through the
        // SessionListener callbacks below.
        this.mSession?.connect(mVideoToken)
    }

    private fun configureSubscriber(stream: Stream?) {
        mSubscriber = Subscriber.Builder(this, stream).build()
        mSession?.subscribe(mSubscriber)
        // The !! cannot fail here because mSubscriber was just assigned.
        mSubscriberViewContainer?.addView(mSubscriber!!.view)
    }

    private fun configurePublisher() {
        mPublisher = Publisher.Builder(this).build()
        mSession?.publish(mPublisher)
        configurePublisherView()
    }

    private fun configurePublisherView() {
        // The publisher view is cast to GLSurfaceView so its z-order can be raised, which draws
        // the local preview above the remote video.
        mGLSurfaceView = mPublisher?.view as GLSurfaceView
        mGLSurfaceView!!.setZOrderMediaOverlay(true)
        mGLSurfaceView!!.setZOrderOnTop(true)
        mPublisherViewContainer?.addView(mPublisher?.view)
    }

    /**
     * Publishing waits for this callback because the session must be connected before publish.
     */
    override fun onConnected(session: Session?) {
        configurePublisher()
    }

    override fun onError(session: Session?, error: OpentokError?) {
        Log.d("flutterError", error?.message)
    }

    override fun onDisconnected(session: Session?) {}

    /**
     * Any dropped stream clears the current subscriber, if one exists, empties its container and
     * shows the warning.
     */
    override fun onStreamDropped(session: Session?, stream: Stream?) {
        if (mSubscriber != null) {
            removeSubscriber()
            displayConnectionInterruptedWarning()
        }
    }

    private fun removeSubscriber() {
        mSubscriber = null
        mSubscriberViewContainer?.removeAllViews()
    }

    /**
     * A stream that arrives while a subscriber exists is ignored, so the first stream stays shown
     * until it drops.
     */
    override fun onStreamReceived(session: Session?, stream: Stream?) {
        if (mSubscriber == null) {
            configureSubscriber(stream)
            hideWarningViews()
        }
    }

    private fun hideWarningViews() {
        mWarningTextBottom?.visibility = View.GONE
        mWarningTextTop?.visibility = View.GONE
    }

    private fun displayConnectionInterruptedWarning() {
        mWarningTextBottom?.visibility = View.VISIBLE
        mWarningTextTop?.visibility = View.VISIBLE
        mWarningTextTop?.text = getString(R.string.call_interrupted)
        mWarningTextBottom?.text = getString(R.string.please_wait)
    }

    private fun finishAppointment() {
        mSession?.disconnect()
        setResult(AppointmentStatus.FINISHED.code, Intent())
        finish()
    }

    override fun onDestroy() {
        // Disconnecting here also covers exits that skip the hang-up and finish paths, such as the
        // back button.
        mSession?.disconnect()
        super.onDestroy()
    }
}
