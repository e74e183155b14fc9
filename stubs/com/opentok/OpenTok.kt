// Stand-in for the OpenTok SDK (its servers, camera and renderer can't run here): connect answers later, on the main thread.
package com.opentok.android

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.view.View

class Session {
    private var listener: SessionListener? = null

    fun setSessionListener(listener: SessionListener?) { this.listener = listener }

    /**
     * connect ignores the token and posts onConnected to the main looper without reaching any
     * server. OpenTok connects to its servers first and can report errors.
     */
    fun connect(token: String?) { Handler(Looper.getMainLooper()).post { listener?.onConnected(this) } }
    fun disconnect() {}
    fun publish(publisher: Publisher?) {}
    fun subscribe(subscriber: Subscriber?) {}

    class Builder(context: Context, apiKey: String, sessionId: String?) { fun build() = Session() }

    interface SessionListener {
        fun onConnected(session: Session?)
        fun onDisconnected(session: Session?)
        fun onStreamReceived(session: Session?, stream: Stream?)
        fun onStreamDropped(session: Session?, stream: Stream?)
        fun onError(session: Session?, error: OpentokError?)
    }
}

class Stream
class OpentokError(val message: String?)

class Publisher(context: Context) {
    val view: View = GLSurfaceView(context)
    class Builder(private val context: Context) { fun build() = Publisher(context) }
}

class Subscriber(context: Context) {
    val view = View(context)
    class Builder(private val context: Context, stream: Stream?) { fun build() = Subscriber(context) }
}
