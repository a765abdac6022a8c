/*
 * Immutable pair of a client type and Android client info, with value-based equals and hashCode
 * and a readable toString.
 */
package unnamed;

public final class ClientInfo extends AbstractClientInfo {
    public final ClientType clientType;
    public final AndroidClientInfo androidClientInfo;

    public ClientInfo(ClientType clientType, AndroidClientInfo androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof AbstractClientInfo) {
            ClientType type = this.clientType;
            // A null clientType matches only another null clientType; androidClientInfo is
            // compared with equals and must not be null.
            if (type != null ? type.equals(((ClientInfo) obj).clientType) : ((ClientInfo) obj).clientType == null) {
                if (this.androidClientInfo.equals(((ClientInfo) obj).androidClientInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        ClientType type = this.clientType;
        // Mixes the two hashes with the constant 1000003, and int multiplication wraps on
        // overflow; a null type counts as 0, so the result is then (1000003 * 1000003) ^ the info
        // hash.
        return (((type == null ? 0 : type.hashCode()) ^ 1000003) * 1000003) ^ this.androidClientInfo.hashCode();
    }

    @Override
    public final String toString() {
        return "ClientInfo{clientType=" + String.valueOf(this.clientType) + ", androidClientInfo=" + String.valueOf(this.androidClientInfo) + "}";
    }
}
