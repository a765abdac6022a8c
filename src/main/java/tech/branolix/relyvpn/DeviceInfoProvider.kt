/*
 * Binds the device security method channel to a DeviceChannelHandler over a FingerprintCollector
 * built from the given context, all in the constructor; Dart reaches it only by this exact channel
 * name.
 */
package tech.branolix.relyvpn

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Registers the device security channel (collectFingerprint, isDeviceKeyHardwareBacked), served by
 * [DeviceChannelHandler] kind 3 over a [FingerprintCollector].
 */
class DeviceInfoProvider(binaryMessenger: BinaryMessenger, context: Context) {

    companion object {
        private const val DEVICE_SECURITY_CHANNEL = "com.relyvpn.app/device_security"
    }

    init {
        MethodChannel(binaryMessenger, DEVICE_SECURITY_CHANNEL)
            .setMethodCallHandler(DeviceChannelHandler(3, FingerprintCollector(context)))
    }
}
