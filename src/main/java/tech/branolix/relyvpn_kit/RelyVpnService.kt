package tech.branolix.relyvpn_kit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.IpPrefix
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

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

/** One published state, with the reason for a Disconnected, the ports of a Connected and a setup phase. */
data class VpnStateEvent(
    val state: VpnState,
    val errorType: VpnErrorType = VpnErrorType.None,
    val errorDetail: String? = null,
    val httpProxyPort: Int = DISABLED_PROXY_PORT,
    val socksProxyPort: Int = DISABLED_PROXY_PORT,
    val transportConnectMs: Long = -1,
    val setupProgress: String? = null,
)

/**
 * The VPN service: sets up the TUN and runs the engine (native library) on it in a worker thread, publishing
 * each step to [vpnStateWithReasonLiveData].
 */
class RelyVpnService : VpnService() {

    companion object {
        private const val TAG = "RelyVpnService"
        private const val ENGINE_LIBRARY = "leaf_engine"
        internal const val VPN_REQUEST_CODE = 24
        private const val ACTION_STOP = "tech.branolix.relyvpn_kit.action.STOP"
        // 最近一次启动的配置, 磁贴重启后从这里恢复
        private const val CONFIG_FILE = "rely_vpn_config.bin"
        private const val TUN_CONFIG_FILE = "rely_vpn_tun_config"
        private const val TUN_ADDRESS = "10.42.100.2"
        private const val TUN_PREFIX_LENGTH = 24
        private const val TUN_MTU = 1500
        private const val DNS_TIMEOUT_SECONDS = 5L

        private val stateEvents = MutableLiveData<VpnStateEvent>()
        val vpnStateWithReasonLiveData: LiveData<VpnStateEvent> get() = stateEvents

        @Volatile
        var currentState: VpnState = VpnState.Disconnected
            private set

        /** Set when the engine's native library did not load. */
        var nativeLibLoadError: Throwable? = try {
            System.loadLibrary(ENGINE_LIBRARY)
            null
        } catch (e: Throwable) {
            e
        }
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

        /** Publishes the current state again (without an old reason), e.g. for a newly attached observer. */
        fun queryState() {
            stateEvents.value = VpnStateEvent(currentState)
        }

        /** Keeps the config for the tile, then asks for the VPN permission (request code 24) or starts at once. */
        fun prepareAndStartVpn(activity: Activity, configData: ByteArray, tunConfig: String) {
            File(activity.filesDir, CONFIG_FILE).writeBytes(configData)
            File(activity.filesDir, TUN_CONFIG_FILE).writeText(tunConfig)
            val consent = prepare(activity)
            if (consent == null) {
                activity.startService(Intent(activity, RelyVpnService::class.java))
                return
            }
            publish(VpnStateEvent(VpnState.Connecting, setupProgress = "permission"))
            activity.startActivityForResult(consent, VPN_REQUEST_CODE)
        }

        /** Starts from the last started config; false when there is none. */
        fun prepareAndStartFromCachedConfig(activity: Activity): Boolean {
            val config = File(activity.filesDir, CONFIG_FILE)
            if (!config.exists()) return false
            prepareAndStartVpn(activity, config.readBytes(), File(activity.filesDir, TUN_CONFIG_FILE).readText())
            return true
        }

        fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {
            if (requestCode != VPN_REQUEST_CODE) return
            if (resultCode == Activity.RESULT_OK) {
                activity.startService(Intent(activity, RelyVpnService::class.java))
            } else {
                publish(VpnStateEvent(VpnState.Disconnected, VpnErrorType.VpnPermissionDenied))
            }
        }

        fun sendStopCommand(context: Context) {
            context.startService(Intent(context, RelyVpnService::class.java).setAction(ACTION_STOP))
        }

        /** Each event reaches the observers on the main thread, in order. */
        private fun publish(event: VpnStateEvent) {
            currentState = event.state
            Handler(Looper.getMainLooper()).post { stateEvents.value = event }
        }

        /** A port neither enabled nor disabled (0, say) is published as disabled. */
        private fun proxyPort(port: Int) =
            if (port.isProxyEnabled || port.isProxyDisabled) port else DISABLED_PROXY_PORT
    }

    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var worker: Thread? = null
    @Volatile
    private var stopReason: VpnErrorType? = null
    private var underlyingNetwork: Network? = null
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L

    val totalRxBytes: Long get() = engineRxBytes()
    val totalTxBytes: Long get() = engineTxBytes()
    @Volatile
    var currentSpeed = 0L
        private set
    @Volatile
    var uploadSpeed = 0L
        private set

    // 每秒按累计流量的增量计算速度
    private val speedTick = object : Runnable {
        override fun run() {
            val rx = totalRxBytes
            val tx = totalTxBytes
            currentSpeed = rx - lastRxBytes
            uploadSpeed = tx - lastTxBytes
            lastRxBytes = rx
            lastTxBytes = tx
            handler.postDelayed(this, 1000)
        }
    }

    external fun setClusterEnabled(enabled: Boolean)

    fun protectSocket(fd: Int): Boolean = protect(fd)

    /** Runs the engine until it is stopped or exits; null, or the error type it names and a detail ("Type: ..."). */
    private external fun runEngine(config: ByteArray, tunFd: Int, keySource: String, keySpki: String?): String?
    private external fun stopEngine()
    private external fun engineRxBytes(): Long
    private external fun engineTxBytes(): Long

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            if (worker == null) stopSelf() else stopSession(VpnErrorType.ServiceStopRequest)
            return START_NOT_STICKY
        }
        if (worker != null) {
            NativeLog.i(TAG, "VPN 已在运行, 忽略重复启动")
            return START_NOT_STICKY
        }
        nativeLibLoadError?.let {
            publish(VpnStateEvent(VpnState.Disconnected, VpnErrorType.LeafStartFailed, it.toString()))
            stopSelf()
            return START_NOT_STICKY
        }
        instance = this
        stopReason = null
        // Kept before it starts: a short session may end before thread() would return.
        val session = thread(start = false, name = "rely-vpn-engine") { runSession() }
        worker = session
        session.start()
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stopSession(VpnErrorType.RevokedBySystem)
    }

    override fun onDestroy() {
        val running = worker
        stopSession(VpnErrorType.ServiceStopRequest)
        running?.join()
        super.onDestroy()
    }

    private fun stopSession(reason: VpnErrorType) {
        if (worker == null || stopReason != null) return
        stopReason = reason
        publish(VpnStateEvent(VpnState.Disconnecting))
        stopEngine()
    }

    private fun runSession() {
        val (reason, detail) = try {
            startEngine()
        } catch (e: Throwable) {
            NativeLog.e(TAG, "VPN 会话异常", e)
            VpnErrorType.Unknown to e.toString()
        }
        // 在主线程移除, 正在执行的一次计速不会再重新排队
        handler.post { handler.removeCallbacks(speedTick) }
        lastSessionRxBytes = totalRxBytes
        lastSessionTxBytes = totalTxBytes
        instance = null
        worker = null
        publish(VpnStateEvent(VpnState.Disconnected, reason, detail))
        stopSelf()
    }

    /** Sets up the TUN and runs the engine on it; gives the reason the session ended and its detail. */
    private fun startEngine(): Pair<VpnErrorType, String?> {
        val config = File(filesDir, CONFIG_FILE).takeIf { it.exists() }?.readBytes()
            ?: return VpnErrorType.VpnConfigMissing to null
        publish(VpnStateEvent(VpnState.Connecting, setupProgress = "tun"))
        // 建立 TUN 之前的默认网络即隧道外的网络
        underlyingNetwork = getSystemService(ConnectivityManager::class.java)?.activeNetwork
        val tun = buildTun(PbLeafWire.parseTunHints(config)).establish()
            ?: return VpnErrorType.TunEstablishFailed to null
        publish(VpnStateEvent(VpnState.Connecting, setupProgress = "device_key"))
        val (keySource, keySpki) = when (val key = LeafDeviceKey.chooseKeyForLeaf(this)) {
            is LeafDeviceKey.LeafKeyChoice.Hardware -> "hardware" to key.spkiBase64
            LeafDeviceKey.LeafKeyChoice.Software -> "software" to null
            LeafDeviceKey.LeafKeyChoice.Unavailable -> "unavailable" to null
        }
        publish(VpnStateEvent(VpnState.Connecting, setupProgress = "engine"))
        stopReason?.let {
            tun.close()
            return it to null
        }
        val error = tun.use { runEngine(config, it.fd, keySource, keySpki) }
        val named = error?.let { e -> VpnErrorType.entries.find { it.name == e.substringBefore(':') } ?: VpnErrorType.Unknown }
        return (stopReason ?: named ?: VpnErrorType.EngineExited) to error
    }

    /** The TUN: all traffic, DNS at [TUN_DNS_ADDRESS], the remote DNS servers inside, the direct ranges outside. */
    private fun buildTun(hints: PbLeafWire.TunHints): Builder {
        val builder = Builder().setSession("RelyVPN").setMtu(TUN_MTU)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), TUN_PREFIX_LENGTH)
            .addDnsServer(InetAddress.getByName(TUN_DNS_ADDRESS))
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // 远程 DNS 服务器始终走隧道, 即使落在直连网段内
        for (server in hintList(hints.remoteDnsServersJoined)) {
            val address = InetAddress.getByName(server)
            builder.addRoute(address, address.address.size * 8)
        }
        // 非全局模式下直连网段绕过隧道 (excludeRoute 需要 API 33)
        if (hints.mode != "global" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (cidr in hintList(hints.directIpCidrs)) {
                builder.excludeRoute(IpPrefix(InetAddress.getByName(cidr.substringBefore('/')), cidr.substringAfter('/').toInt()))
            }
        }
        return builder
    }

    private fun hintList(joined: String?) = joined.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** Called by the engine once it is ready. */
    @Suppress("unused")
    private fun onEngineReady(httpPort: Int, socksPort: Int, transportConnectMs: Long) {
        // A stop that came while the engine was starting may have reached it before it listened for one.
        if (stopReason != null) return stopEngine()
        publish(
            VpnStateEvent(
                VpnState.Connected,
                httpProxyPort = proxyPort(httpPort),
                socksProxyPort = proxyPort(socksPort),
                transportConnectMs = transportConnectMs,
            )
        )
        lastRxBytes = 0
        lastTxBytes = 0
        handler.postDelayed(speedTick, 1000)
    }

    /** Called by the engine: the addresses of [host] resolved outside the tunnel, joined by ','; null if none. */
    @Suppress("unused")
    private fun resolveOutsideTunnel(host: String): String? {
        val answer = AtomicReference<List<InetAddress>?>()
        val error = AtomicReference<String?>()
        val latch = CountDownLatch(1)
        DnsResolver.getInstance().query(
            underlyingNetwork, host, DnsResolver.FLAG_EMPTY, Executor { it.run() }, null,
            ResolveCallback(answer, error, latch),
        )
        latch.await(DNS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        error.get()?.let { NativeLog.w(TAG, "隧道外解析 $host 失败: $it") }
        return answer.get()?.takeIf { it.isNotEmpty() }?.joinToString(",") { it.hostAddress.orEmpty() }
    }

    /** Called by the engine: a DNS query (wire format) answered outside the tunnel; null if none came. */
    @Suppress("unused")
    private fun rawQueryOutsideTunnel(query: ByteArray): ByteArray? {
        val answer = AtomicReference<ByteArray?>()
        val latch = CountDownLatch(1)
        DnsResolver.getInstance().rawQuery(
            underlyingNetwork, query, DnsResolver.FLAG_EMPTY, Executor { it.run() }, null,
            RawQueryCallback(answer, latch),
        )
        latch.await(DNS_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return answer.get()
    }
}
