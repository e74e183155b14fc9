/*
 * Bridges Flutter to native video calls over two method channels. The flavor channel answers
 * getFlavor with a fixed string. The opentok channel does one of two things: it starts
 * VideoActivity with call details taken from the Dart arguments, or, on restartCall, it listens on
 * Pusher for the appointment's finish event. Both calls store their pending Result in the result
 * field. onActivityResult turns VideoActivity's result code into "restart" or "finished" for that
 * stored Result.
 */
package com.renmenia.knok_atrium

import android.content.Intent
import android.util.Log
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.SubscriptionEventListener
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {
    private val CHANNEL = "com.renmenia.knok_atrium/opentok"

    private val FLAVOR_CHANNEL = "flavor"

    /**
     * Holds the last pending reply from openVideoChat or restartCall; each call overwrites it, and
     * onActivityResult answers it.
     */
    var result: MethodChannel.Result? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, FLAVOR_CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "getFlavor") {
                result.success("production")
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            Log.d("method: ", call.method)
            if (call.method == "openVideoChat") {
                this.result = result
                val intent = Intent(this, VideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("videoToken", call.argument<String>("videoToken"))
                // The Dart argument "sessionID" is stored under the extra key "sessionId", which
                // VideoActivity reads.
                intent.putExtra("sessionId", call.argument<String>("sessionID"))
                intent.putExtra("appointmentId", call.argument<String>("appointmentId"))
                intent.putExtra("tenant", call.argument<String>("tenant"))
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                // onActivityResult does not check request code 10; it reacts only to the result
                // code.
                startActivityForResult(intent, 10)
            } else if (call.method == "restartCall") {
                this.result = result
                val options = PusherOptions()
                options.setCluster("eu")
                // When the pusher.host system property is set, this connects to that host on port
                // 6001 without TLS instead of the cluster's default host.
                System.getProperty("pusher.host")?.let { options.setHost(it).setWsPort(6001).setUseTLS(false) }
                val pusher = Pusher("YOUR_PUSHER_APP_KEY", options)

                pusher.connect()

                val tenant = call.argument<String>("tenant")
                val appointmentId = call.argument<String>("appointmentId")

                // With tenant "acme" and appointmentId "42", this subscribes to
                // "acme-appointments" and binds "finish-event-42".
                val channel: Channel = pusher.subscribe("$tenant-appointments")

                channel.bind("finish-event-${appointmentId}", SubscriptionEventListener {
                    // Pusher invokes listeners off the main thread, and Flutter replies must be
                    // sent on it.
                    runOnUiThread{
                        result.success("finished")
                    }
                })
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A hang-up sets 401 (REJOIN), and leaving without setResult yields RESULT_CANCELED, so
        // both ask Dart to restart. 5 (FINISHED) reports finished, and any other code sends no
        // reply.
        if (resultCode == AppointmentStatus.REJOIN.code || resultCode == RESULT_CANCELED) {
            result?.success("restart")
        } else if (resultCode == AppointmentStatus.FINISHED.code) {
            result?.success("finished")
        }
    }
}
