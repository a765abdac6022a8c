/*
 * Names why a VPN session failed or ended; None means no error, and engine error strings are
 * matched against these names.
 */
package tech.branolix.relyvpn_kit

/**
 * VPN 错误类型。
 */
enum class VpnErrorType {
    None,
    TunEstablishFailed,
    VpnConfigMissing,
    VpnConfigParseFailed,
    DnsSetupFailed,
    NoGameLicense,
    GameRequiresSub,
    LeafStartFailed,
    GenericCreateTunError,
    VpnPermissionDenied,
    ServiceStopRequest,
    RevokedBySystem,
    EngineExited,
    DataExhausted,
    NodeRemoved,
    Unknown,
}
