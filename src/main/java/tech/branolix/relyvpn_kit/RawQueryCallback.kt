/*
 * Bridges an asynchronous raw DNS query to a waiting thread: an answer stores its bytes whatever
 * the rcode and releases the latch, while an error only releases it.
 */
package tech.branolix.relyvpn_kit

import android.net.DnsResolver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * 原始字节 DNS 查询回调：收到答案时保存原始字节，出错时只放行等待方。
 */
internal class RawQueryCallback(
    private val answer: AtomicReference<ByteArray?>,
    private val latch: CountDownLatch
) : DnsResolver.Callback<ByteArray> {

    override fun onAnswer(result: ByteArray, rcode: Int) {
        answer.set(result)
        latch.countDown()
    }

    override fun onError(error: DnsResolver.DnsException) {
        latch.countDown()
    }
}
