package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** 代理端口“禁用”哨兵值 */
private const val DISABLED_PROXY_PORT = -1

/** Tun 内 DNS 地址 */
private const val TUN_DNS_ADDRESS = "10.42.100.1"

/** 端口值 > 0 表示该通道可用，== [DISABLED_PROXY_PORT] 表示已禁用 */
internal val Int.isProxyEnabled: Boolean get() = this > 0
/**
 * A port of 0, or a negative value other than -1, is neither enabled nor disabled.
 */
internal val Int.isProxyDisabled: Boolean get() = this == DISABLED_PROXY_PORT

/** The states a VPN session passes through. */
enum class VpnState { Disconnected, Connecting, Connected, Disconnecting }

/** One published state, with the reason for a Disconnected and the ports of a Connected. */
data class VpnStateEvent(
    val state: VpnState,
    val errorType: VpnErrorType = VpnErrorType.None,
    val errorDetail: String? = null,
    val httpProxyPort: Int = DISABLED_PROXY_PORT,
    val socksProxyPort: Int = DISABLED_PROXY_PORT,
    val transportConnectMs: Long = -1,
    val setupProgress: String? = null,
)

/** The VPN service: runs the engine on a TUN. (Skeleton: the VPN issue fills in the flow.) */
class RelyVpnService : VpnService() {

    companion object {
        private val stateEvents = MutableLiveData<VpnStateEvent>()
        val vpnStateWithReasonLiveData: LiveData<VpnStateEvent> get() = stateEvents

        @Volatile
        var currentState: VpnState = VpnState.Disconnected
            private set

        /** Set when the engine's native library did not load. */
        var nativeLibLoadError: Throwable? = null
            private set

        @Volatile
        private var instance: RelyVpnService? = null

        @Volatile
        var lastSessionRxBytes = 0L
            private set

        @Volatile
        var lastSessionTxBytes = 0L
            private set

        fun getInstance(): RelyVpnService? = instance

        fun queryState() {}

        fun prepareAndStartVpn(activity: Activity, configData: ByteArray, tunConfig: String) {}

        fun prepareAndStartFromCachedConfig(activity: Activity): Boolean = false

        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {}

        fun sendStopCommand(context: Context) {}
    }

    val totalRxBytes: Long get() = 0L
    val totalTxBytes: Long get() = 0L
    val currentSpeed: Long get() = 0L
    val uploadSpeed: Long get() = 0L

    fun setClusterEnabled(enabled: Boolean) {}

    fun protectSocket(fd: Int): Boolean = protect(fd)
}
