// Stand-in for the Pusher service (not to be had here): a small Pusher-protocol server. It greets, confirms subscriptions
// and sends an event it is given (the appointments backend's part) to the channel's subscribers, saying how many.
package pusher

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

class PusherServer(host: String, port: Int) : WebSocketServer(InetSocketAddress(host, port)) {
    val started = CountDownLatch(1)
    init { isReuseAddr = true }
    private val subscribers = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    override fun onStart() = started.countDown()
    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.send(message("pusher:connection_established",
        null, JSONObject().put("socket_id", "1.${conn.hashCode()}").put("activity_timeout", 120)))

    override fun onMessage(conn: WebSocket, text: String) {
        val msg = JSONObject(text)
        if (msg.getString("event") != "pusher:subscribe") return
        val channel = msg.getJSONObject("data").getString("channel")
        subscribers.getOrPut(channel) { ConcurrentHashMap.newKeySet() }.add(conn)
        conn.send(message("pusher_internal:subscription_succeeded", channel, JSONObject()))
    }

    fun trigger(channel: String, event: String) =
        subscribers[channel].orEmpty().filter { it.isOpen }.onEach { it.send(message(event, channel, JSONObject())) }.size

    private fun message(event: String, channel: String?, data: JSONObject) =
        JSONObject().put("event", event).put("channel", channel).put("data", data.toString()).toString()
}
