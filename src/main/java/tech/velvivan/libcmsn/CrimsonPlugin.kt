/*
 * Connects the native device SDK, reached through the CrimsonNative bindings, to Flutter. Dart
 * uses one method channel to set the SDK log level and to turn per-device native callbacks on or
 * off. Data from those callbacks goes back to Dart over ten event channels, one per kind of data.
 * onAttachedToEngine must run first, because it creates the method channel, installs the log
 * callback and registers the stream handlers that store or clear each EventSink field. Every event
 * is a list whose first element is the device address Dart passed in, so Dart can tell devices
 * apart.
 */
package tech.velvivan.libcmsn

import com.sun.jna.Pointer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import tech.velvivan.crimsonjna.bridge.Point3D
import tech.velvivan.crimsonsdk.CrimsonNative

/**
 * Acts as both the Flutter plugin and the handler for its own method channel. Its state is one
 * MethodChannel and one nullable sink per event stream, all filled in and read on the plugin's
 * side of the channels.
 */
class CrimsonPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned only in onAttachedToEngine. Both onMethodCall and the log callback call it, so
     * touching it before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    /**
     * Each sink is set while Dart listens on its channel and is null otherwise. Every send uses
     * ?., so an event that arrives while nobody listens is dropped without error.
     */
    private var stableAttentionEventSink: EventChannel.EventSink? = null
    private var attentionEventSink: EventChannel.EventSink? = null
    private var meditationEventSink: EventChannel.EventSink? = null
    private var socialEventSink: EventChannel.EventSink? = null
    private var eegDataEventSink: EventChannel.EventSink? = null
    private var eegStatsEventSink: EventChannel.EventSink? = null
    private var imuEventSink: EventChannel.EventSink? = null
    private var contactStateEventSink: EventChannel.EventSink? = null
    private var leadOffEventSink: EventChannel.EventSink? = null
    private var orientationEventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val binaryMessenger = flutterPluginBinding.binaryMessenger
        channel = MethodChannel(binaryMessenger, "tech.velvivan.libcmsn/method")
        channel.setMethodCallHandler(this)

        // SDK log lines do not go to an event channel. They reach Dart as "crimson_log" method
        // calls on the method channel, which is why this callback needs channel to be set first. A
        // new attach replaces this callback.
        CrimsonNative.cmsn_set_log_callback { log ->
            runOnMainThread {
                channel.invokeMethod("crimson_log", log)
            }
        }

        // Every handler below follows the same pattern. onListen keeps the sink it is given, and a
        // second listen replaces the first sink. onCancel nulls the sink, so later callbacks have
        // nowhere to send.
        EventChannel(binaryMessenger, "crimson_stable_attention").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    stableAttentionEventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    stableAttentionEventSink = null
                }
            }
        )
        EventChannel(binaryMessenger, "crimson_attention").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    attentionEventSink = events
                }

                override fun onCancel(arguments: Any?) {
                    attentionEventSink = null
                }
            }
        )
        EventChannel(binaryMessenger, "crimson_meditation").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                meditationEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                meditationEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_social_engagement").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                socialEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                socialEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_eeg_data").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eegDataEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eegDataEventSink = null
            }
        })
        // The channel name "crimson_brain_wave" feeds eegStatsEventSink, which is filled by the
        // "onBrainWave" label in setCallback.
        EventChannel(binaryMessenger, "crimson_brain_wave").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eegStatsEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eegStatsEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_imu_data").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                imuEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                imuEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_contact").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                contactStateEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                contactStateEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_lead_off").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                leadOffEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                leadOffEventSink = null
            }
        })
        EventChannel(binaryMessenger, "crimson_orientation").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                orientationEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                orientationEventSink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // The log callback is global in the SDK, so it is cleared here and set again on the next
        // attach. Device callbacks stay until Dart disables them.
        CrimsonNative.cmsn_set_log_callback(null)
        // These names must match the ones registered in onAttachedToEngine exactly. A channel here
        // clears the handler for its name on this messenger, so a name that is left out keeps its
        // old handler.
        listOf(
            "crimson_stable_attention", "crimson_attention", "crimson_meditation", "crimson_social_engagement",
            "crimson_eeg_data", "crimson_brain_wave", "crimson_imu_data", "crimson_contact", "crimson_lead_off",
            "crimson_orientation"
        ).forEach { EventChannel(binding.binaryMessenger, it).setStreamHandler(null) }
    }

    /**
     * Only "setLogLevel" and "setCallback" are handled, and each replies exactly once on every
     * path that returns normally.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {

        when (call.method) {
            "setLogLevel" -> {
                // The argument must be a bare Int. Any other type, or null, makes the cast throw.
                // Flutter's method channel then replies to Dart with an error instead of a
                // boolean.
                val level = call.arguments as Int
                // Only levels from DEBUG to NONE are passed to the native layer; any other level is
                // dropped, and the reply is false.
                if (level < CrimsonLogLevel.DEBUG.value ||
                    level > CrimsonLogLevel.NONE.value
                ) {
                    result.success(false)
                    return
                }

                CrimsonNative.cmsn_set_log_level(level)
                result.success(true)
            }

            "setCallback" -> {
                // "enabled" and "devicePointer" must both be present, or !! throws before anything
                // is registered.
                val enable: Boolean = call.argument("enabled")!!
                val devicePointer: Any = call.argument("devicePointer")!!
                // Flutter's standard codec decodes a Dart int as Int when it fits in 32 bits and
                // as Long otherwise. For example, 4096 arrives as Int and becomes 4096L, while
                // 0x7f00001000 arrives as Long. Any non-numeric value becomes null.
                val address: Long? = when (devicePointer) {
                    is Int -> devicePointer.toLong()
                    is Long -> devicePointer
                    else -> null
                }
                // Here address is already a Long or null, so toPointer only ever takes its Long or
                // null branch.
                val deviceP = toPointer(address)

                // When no pointer can be made, the label is never read and nothing is registered
                // or removed. Even so, the reply below is still true.
                if (deviceP != null) {
                    // "label" is only required once a pointer exists. An unknown label falls into
                    // the empty else branch, which changes nothing.
                    val callbackType = call.argument<String>("label")!!
                    when (callbackType) {
                        "onSignalQualityWarning" -> {
                            if (enable) {
                                // This callback feeds no event channel. It calls the Dart method
                                // "getLeadOffStatus" with the SDK's device id, and it ignores the
                                // callback's second argument.
                                CrimsonNative.cmsn_set_signal_quality_warning_callback(deviceP) { devId, _ ->
                                    runOnMainThread {
                                        channel.invokeMethod("getLeadOffStatus", devId)
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_signal_quality_warning_callback(deviceP, null)
                            }
                        }

                        "onSocialEngagement" -> {
                            if (enable) {
                                // Each lambda captures the address Long from this call, so events
                                // carry that value and not devId. The value is widened to Double,
                                // so Dart gets [address, double].
                                CrimsonNative.cmsn_set_social_engagement_callback(deviceP) { devId, socialValue ->
                                    log("[$devId] social=$socialValue")
                                    runOnMainThread {
                                        socialEventSink?.success(listOf(address, socialValue.toDouble()))
                                    }
                                }
                            } else {
                                // Passing null as the callback removes it for this device. The
                                // sink stays as it is, because other devices may still be sending
                                // to it.
                                CrimsonNative.cmsn_set_social_engagement_callback(deviceP, null)
                            }
                        }

                        "onMeditation" -> {
                            if (enable) {
                                // Works the same way as social engagement: the value is logged,
                                // then sent as [address, double] on the meditation channel.
                                CrimsonNative.cmsn_set_meditation_callback(deviceP) { devId, meditation ->
                                    log("[$devId] meditation=$meditation")
                                    runOnMainThread {
                                        meditationEventSink?.success(listOf(address, meditation.toDouble()))
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_meditation_callback(deviceP, null)
                            }
                        }

                        "onAttention" -> {
                            if (enable) {
                                // Works the same way as meditation, but the log line starts with
                                // "CMSN" and the event goes to the attention channel.
                                CrimsonNative.cmsn_set_attention_callback(deviceP) { devId, attention ->
                                    log("CMSN [$devId] attention=$attention")
                                    runOnMainThread {
                                        attentionEventSink?.success(listOf(address, attention.toDouble()))
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_attention_callback(deviceP, null)
                            }
                        }

                        "onStableAttention" -> {
                            if (enable) {
                                // Works like attention and sends [address, double] to the stable
                                // attention channel.
                                CrimsonNative.cmsn_set_stable_attention_callback(deviceP) { devId, stableAttention ->
                                    log("CMSN [$devId] stable_attention=$stableAttention")
                                    runOnMainThread {
                                        stableAttentionEventSink?.success(listOf(address, stableAttention.toDouble()))
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_stable_attention_callback(deviceP, null)
                            }
                        }

                        "onEEGData" -> {
                            if (enable) {
                                CrimsonNative.cmsn_set_eeg_data_callback(deviceP) { _, eegStruct ->
                                    // eeg_size floats are read from offset 0 of eeg_data, so the
                                    // list Dart gets has exactly that many samples. They are read
                                    // here, as the SDK's buffer is gone once the callback returns.
                                    val eegData = eegStruct.eeg_data.getFloatArray(0, eegStruct.eeg_size)
                                    runOnMainThread {
                                        // The event is [address, {sequence_num, eeg_data}]. Here
                                        // eeg_data is the FloatArray copied above, which Dart
                                        // receives as a list of doubles.
                                        eegDataEventSink?.success(
                                            listOf(
                                                address,
                                                mapOf(
                                                    "sequence_num" to eegStruct.sequence_num,
                                                    "eeg_data" to eegData
                                                )
                                            )
                                        )
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_eeg_data_callback(deviceP, null)
                            }
                        }

                        "onBrainWave" -> {
                            if (enable) {
                                CrimsonNative.cmsn_set_eeg_stats_callback(deviceP) { _, eegStatsStruct ->
                                    runOnMainThread {
                                        // The six band values are sent under the key names Dart
                                        // reads, without any conversion. The device id argument is
                                        // ignored.
                                        eegStatsEventSink?.success(
                                            listOf(
                                                address,
                                                mapOf(
                                                    "alpha" to eegStatsStruct.alpha,
                                                    "theta" to eegStatsStruct.theta,
                                                    "delta" to eegStatsStruct.delta,
                                                    "gamma" to eegStatsStruct.gamma,
                                                    "lowBeta" to eegStatsStruct.lowBeta,
                                                    "highBeta" to eegStatsStruct.highBeta,
                                                )
                                            )
                                        )
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_eeg_stats_callback(deviceP, null)
                            }
                        }

                        "onIMUData" -> {
                            if (enable) {
                                CrimsonNative.cmsn_set_imu_data_callback(deviceP) { _, imuStruct ->
                                    // Each native point array is split into three lists, one
                                    // per axis. For example, with size 3, x, y and z are each
                                    // lists of 3 values in the same sample order. Everything is
                                    // read here, as the SDK's buffers are gone once the callback
                                    // returns, and only the send is posted to the main thread.
                                    val accPoints = imuStruct.acc_data.data.toArray(imuStruct.acc_data.size)
                                    // toArray returns structures typed only as Structure, so each
                                    // element is cast to Point3D before its axis is read.
                                    val acc_x = accPoints.map { (it as Point3D).x }
                                    val acc_y = accPoints.map { (it as Point3D).y }
                                    val acc_z = accPoints.map { (it as Point3D).z }

                                    // Gyro points are split the same way as acceleration, so each
                                    // gyro axis list has gyro_data.size values.
                                    val gyroPoints = imuStruct.gyro_data.data.toArray(imuStruct.gyro_data.size)
                                    val gyro_x = gyroPoints.map { (it as Point3D).x }
                                    val gyro_y = gyroPoints.map { (it as Point3D).y }
                                    val gyro_z = gyroPoints.map { (it as Point3D).z }

                                    // A null euler_angle_data gives an event with no
                                    // "euler_angle_data" key at all. Dart therefore has to check
                                    // whether the key exists before reading the angles.
                                    if(imuStruct.euler_angle_data == null) {
                                        runOnMainThread {
                                            imuEventSink?.success(
                                                listOf(
                                                    address,
                                                    mapOf(
                                                        "sequence_num" to imuStruct.acc_data.sequence_num,
                                                        "acc_data" to mapOf( "x" to acc_x, "y" to acc_y, "z" to acc_z),
                                                        "gyro_data" to mapOf( "x" to gyro_x, "y" to gyro_y, "z" to gyro_z)
                                                    )
                                                )
                                            )
                                        }
                                    } else {
                                        // Yaw, pitch and roll each get euler_angle_data.size
                                        // floats, read from offset 0, in the same sample order.
                                        val yaw = imuStruct.euler_angle_data.yaw.getFloatArray(0, imuStruct.euler_angle_data.size)
                                        val pitch = imuStruct.euler_angle_data.pitch.getFloatArray(0, imuStruct.euler_angle_data.size)
                                        val roll = imuStruct.euler_angle_data.roll.getFloatArray(0, imuStruct.euler_angle_data.size)
                                        runOnMainThread {
                                            imuEventSink?.success(
                                                listOf(
                                                    address,
                                                    mapOf(
                                                        "sequence_num" to imuStruct.acc_data.sequence_num,
                                                        "acc_data" to mapOf( "x" to acc_x, "y" to acc_y, "z" to acc_z),
                                                        "gyro_data" to mapOf( "x" to gyro_x, "y" to gyro_y, "z" to gyro_z),
                                                        "euler_angle_data" to mapOf( "yaw" to yaw, "pitch" to pitch, "roll" to roll)
                                                    )
                                                )
                                            )
                                        }
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_imu_data_callback(deviceP, null)
                            }
                        }

                        "onContactStateChange" -> {
                            if (enable) {
                                // When enabled, the current contact state is sent once, so Dart
                                // has a value before any change happens. The state is read inside
                                // the posted block, that is, when the block runs. The change
                                // callback is then registered in the next step.
                                runOnMainThread {
                                    contactStateEventSink?.success(
                                        listOf(
                                            address,
                                            CrimsonNative.cmsn_get_contact_state(deviceP)
                                        )
                                    )
                                }
                                CrimsonNative.cmsn_set_contact_state_change_callback(deviceP) { devId, state ->
                                    runOnMainThread {
                                        log("[$devId] state=$state")
                                        // Each later change is sent as [address, state], with
                                        // state forwarded as-is, in the same shape as the first
                                        // send.
                                        contactStateEventSink?.success(listOf(address, state))
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_contact_state_change_callback(deviceP, null)
                            }
                        }

                        "onLeadOff" -> {
                            if (enable) {
                                // The first two callback arguments are ignored. Only the center
                                // and side lead-off values are forwarded, under the keys "center"
                                // and "side".
                                CrimsonNative.cmsn_set_lead_off_status_callback(deviceP) { _, _, leadOffCenter, leadOffSide ->
                                    runOnMainThread {
                                        leadOffEventSink?.success(
                                            listOf(
                                                address, mapOf(
                                                    "side" to leadOffSide,
                                                    "center" to leadOffCenter
                                                )
                                            )
                                        )
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_lead_off_status_callback(
                                    deviceP, null
                                )
                            }
                        }

                        "onOrientationChange" -> {
                            if (enable) {
                                // The orientation value is sent unchanged as the second element of
                                // the list.
                                CrimsonNative.cmsn_set_orientation_change_callback(deviceP) { _, orient ->
                                    runOnMainThread {
                                        orientationEventSink?.success(
                                            listOf(
                                                address, orient
                                            )
                                        )
                                    }
                                }
                            } else {
                                CrimsonNative.cmsn_set_orientation_change_callback(
                                    deviceP, null
                                )
                            }
                        }

                        else -> {

                        }
                    }
                }
                // This reply is true for every setCallback that gets this far, whatever the label
                // and whether or not a pointer was made. So Dart cannot use it to tell whether a
                // callback was actually set.
                result.success(true)
            }

            else -> {
                // Any other method name gets Flutter's not-implemented reply, which Dart sees as
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * Only an Int or a Long becomes a JNA Pointer with that value as its native address, and Int
     * is widened first. Any other input gives null. An address of 0 still gives a non-null
     * Pointer, so the callers' null check lets it through.
     */
    private fun toPointer(address: Any?): Pointer? {
        val devicePointerLong: Long
        when (address) {
            is Int -> {
                devicePointerLong = address.toLong()
            }
            is Long -> {
                devicePointerLong = address
            }
            else -> return null
        }
        return Pointer(devicePointerLong)
    }
}
