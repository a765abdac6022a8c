package tech.branolix.relyvpn_kit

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
