/*
 * Scans protobuf wire bytes for length-delimited fields 11, 12 and 13 and decodes each one as a
 * UTF-8 string. Other fields are skipped according to their wire type. A later occurrence of a
 * field overwrites an earlier one. Truncated data or wire types 3, 4, 6 and 7 stop the scan, and
 * whatever was found up to that point is returned.
 */
package tech.branolix.relyvpn_kit

/**
 * Minimal protobuf wire decode reading length-delimited fields 11–13 as TUN hints.
 * Fields may be absent; parsing stops safely at the first malformed entry.
 */
object PbLeafWire {
    /**
     * Returns the value and the number of bytes consumed, or null if the data ends before a byte
     * without the continuation bit or the varint runs past ten bytes. For example, bytes 0x96 0x01
     * give (150, 2).
     */
    private fun readVarintAt(data: ByteArray, start: Int): Pair<Long, Int>? {
        var shift = 0
        var result = 0L
        var pos = start
        while (pos < data.size) {
            val b = data[pos]
            pos++
            result = result or ((b.toLong() and 0x7f) shl shift)
            if ((b.toInt() and 0x80) == 0) {
                return Pair(result, pos - start)
            }
            shift += 7
            if (shift > 63) break
        }
        return null
    }

    data class TunHints(
        val remoteDnsServersJoined: String?,
        val mode: String?,
        val directIpCidrs: String?,
    )

    fun parseTunHints(data: ByteArray): TunHints {
        var remote: String? = null
        var mode: String? = null
        var direct: String? = null
        var pos = 0
        while (pos < data.size) {
            val (tag, tagSize) = readVarintAt(data, pos) ?: break
            pos += tagSize
            // For example, tag 0x5A (90) gives field 11 with wire type 2.
            val field = (tag shr 3).toInt()
            val wire = (tag and 7L).toInt()
            when (wire) {
                // varint
                0 -> {
                    val v = readVarintAt(data, pos) ?: break
                    pos += v.second
                }
                // 64-bit
                1 -> {
                    if (pos + 8 > data.size) break
                    pos += 8
                }
                // length-delimited
                2 -> {
                    val (len, lenSize) = readVarintAt(data, pos) ?: break
                    pos += lenSize
                    val ln = len.toInt()
                    // A negative length after narrowing to Int, or a length that runs past the end
                    // of the data, stops the scan.
                    if (ln < 0 || pos + ln > data.size) break
                    val slice = data.copyOfRange(pos, pos + ln)
                    when (field) {
                        11 -> remote = String(slice, Charsets.UTF_8)
                        12 -> mode = String(slice, Charsets.UTF_8)
                        13 -> direct = String(slice, Charsets.UTF_8)
                    }
                    pos += ln
                }
                // 32-bit
                5 -> {
                    if (pos + 4 > data.size) break
                    pos += 4
                }
                else -> break
            }
        }
        return TunHints(
            remoteDnsServersJoined = remote,
            mode = mode,
            directIpCidrs = direct,
        )
    }
}
