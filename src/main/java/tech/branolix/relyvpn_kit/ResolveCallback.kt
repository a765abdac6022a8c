/*
 * Hands an address lookup's outcome to a thread waiting on the latch. Rcode 0 stores the
 * addresses, while a nonzero rcode or an error stores only a message, and every path counts down
 * once.
 */
package tech.branolix.relyvpn_kit

import android.net.DnsResolver
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * DnsResolver 回调转换器。
 *
 * `onAnswer` 可能带 rcode≠0，成功答案（List<InetAddress>）与错误信息由外壳分别读取。
 */
internal class ResolveCallback(
    private val answer: AtomicReference<List<InetAddress>?>,
    private val errorMessage: AtomicReference<String?>,
    private val latch: CountDownLatch
) : DnsResolver.Callback<List<InetAddress>> {

    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
        if (rcode == 0) {
            this.answer.set(answer)
        } else {
            errorMessage.set("rcode_$rcode")
        }
        latch.countDown()
    }

    override fun onError(error: DnsResolver.DnsException) {
        // For example, error code 1 with no cause gives "dns_1:".
        errorMessage.set("dns_${error.code}:${error.cause?.message.orEmpty()}")
        latch.countDown()
    }
}
