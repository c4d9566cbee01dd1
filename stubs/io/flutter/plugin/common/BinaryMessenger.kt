// Stand-in for the Flutter engine's messenger (no registry serves the engine). It joins the
// platform side and Dart's side in process, with no codecs; the start and the tests play Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()

    /** Each method that the platform side invoked on Dart, as [channel, method, arguments]. */
    val invokedOnDart = mutableListOf<List<Any?>>()

    /**
     * Dart calls [method] on [channel]. The reply is ["success", value] or ["notImplemented"] (also
     * when the channel has no handler, as Dart's MissingPluginException), or null while none came.
     */
    fun call(channel: String, method: String, arguments: Any? = null): List<Any?>? {
        val handler = methodHandlers[channel] ?: return listOf("notImplemented")
        var reply: List<Any?>? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = listOf("success", result)
            }

            override fun notImplemented() {
                reply = listOf("notImplemented")
            }
        })
        return reply
    }

    /** Dart listens on [channel]: each event that reaches its sink is added to the list returned. */
    fun listen(channel: String): List<Any?> {
        val events = mutableListOf<Any?>()
        streamHandlers[channel]!!.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event
            }
        })
        return events
    }

    fun cancel(channel: String) = streamHandlers[channel]!!.onCancel(null)
}
