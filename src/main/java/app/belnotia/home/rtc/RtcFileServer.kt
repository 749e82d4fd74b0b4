/*
 * Answers WebRTC offers and serves one file's bytes over every data channel the remote peer opens,
 * with a Sender thread for each channel. The channel takes text commands: "R id offset length"
 * queues a range, "I" returns the file size, "C id" cancels every request up to id, and "P" is
 * echoed back. Data returns as binary messages that hold a 4-byte big-endian id followed by up to
 * chunk bytes, paced against high.
 */
package app.belnotia.home.rtc

import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import tel.schich.libdatachannel.DataChannel
import tel.schich.libdatachannel.DataChannelCallback
import tel.schich.libdatachannel.GatheringState
import tel.schich.libdatachannel.LibDataChannel
import tel.schich.libdatachannel.PeerConnection
import tel.schich.libdatachannel.PeerConnectionConfiguration
import tel.schich.libdatachannel.PeerState
import tel.schich.libdatachannel.SessionDescriptionType

/**
 * Serves a single file over WebRTC data channels.
 */
class RtcFileServer(private val file: Path, private val chunk: Int = CHUNK, private val high: Int = HIGH) {

    private val peers = mutableListOf<PeerConnection>()

    /**
     * Accepts an offer and returns an answer, once candidate gathering has completed.
     */
    fun answer(offer: String, stun: List<String> = STUN): String {
        LibDataChannel.initialize()
        var config = PeerConnectionConfiguration.DEFAULT
            .withIceServers(stun.map { URI(it) })
            .withMaxMessageSize(MAX_MESSAGE)
        System.getProperty("rtc.mtu")?.let { config = config.withMtu(it.toInt()) ?: config }
        val pc = PeerConnection.createPeer(config)
        synchronized(peers) { peers.add(pc) }
        val gathered = CompletableFuture<String>()
        // Handlers are registered before setRemoteDescription so no event it triggers is missed,
        // and the answer is read only after gathering completes, so it already carries all
        // candidates.
        pc.onGatheringStateChange.register { p, s ->
            if (s == GatheringState.RTC_GATHERING_COMPLETE) gathered.complete(p.localDescription())
        }
        pc.onStateChange.register { p, s ->
            val pair = runCatching { p.selectedCandidatePair() }.getOrNull() ?: ""
            log("peer $s $pair")
            if (s == PeerState.RTC_CLOSED || s == PeerState.RTC_FAILED) synchronized(peers) { peers.remove(p) }
        }
        pc.onDataChannel.register { _, ch -> Sender(ch).start() }

        pc.setRemoteDescription(offer, SessionDescriptionType.OFFER)

        // Throws TimeoutException if gathering has not completed within 10 seconds.
        return gathered.get(10, TimeUnit.SECONDS)
    }

    /**
     * Closes a copy of the list so removals from the state callback cannot disturb the iteration.
     */
    fun closeAll() = synchronized(peers) { peers.toList().forEach { runCatching { it.close() } }; peers.clear() }

    private inner class Sender(private val ch: DataChannel) : Thread("rtc-sender") {

        private val requests = LinkedBlockingQueue<LongArray>()

        /**
         * Written by the message callback and read by run(). maxOf stops it from moving backwards,
         * so "C 5" after "C 9" still cancels through 9.
         */
        @Volatile private var cancelledUpTo = -1L
        private val lock = ReentrantLock()
        private val low = lock.newCondition()

        init {
            isDaemon = true
            // The low callback fires once queued data falls to half of high, which wakes a sender
            // paused in run().
            ch.bufferedAmountLowThreshold(high / 2)
            ch.onBufferedAmountLow.register { _ -> lock.withLock { low.signalAll() } }
            ch.onMessage.register(DataChannelCallback.Message.handleText { c, text ->
                val p = text.trim().split(" ")
                when (p[0]) {
                    "R" -> requests.offer(longArrayOf(p[1].toLong(), p[2].toLong(), p[3].toLong()))
                    "I" -> c.sendMessage("I ${file.toFile().length()}")
                    "C" -> { cancelledUpTo = maxOf(cancelledUpTo, p[1].toLong()); lock.withLock { low.signalAll() } }
                    "P" -> c.sendMessage(text)
                }
            })
            // The -1 sentinel makes run() leave its loop and close the file.
            ch.onClosed.register { _ -> log("channel closed"); requests.offer(longArrayOf(-1)) }
            ch.onError.register { _, e -> log("channel error: $e") }
        }

        override fun run() {
            val buf = ByteBuffer.allocateDirect(chunk + 4).order(ByteOrder.BIG_ENDIAN) // 4 byte header.
            FileChannel.open(file, StandardOpenOption.READ).use { fc ->
                val size = fc.size()
                while (true) {
                    val r = requests.take()
                    if (r[0] < 0) break
                    val id = r[0]
                    var at = r[1]
                    // A negative length means to end of file, and every range is clipped to the
                    // file size: with size 100, "R 7 90 50" gives end 100.
                    val end = minOf(size, if (r[2] < 0) size else r[1] + r[2])
                    while (at < end && id > cancelledUpTo) {
                        if (ch.bufferedAmount() > high) {
                            lock.withLock {
                                // Re-checked under the lock that the signalling callbacks also
                                // take, so a wakeup between the outer check and await is not lost.
                                if (ch.bufferedAmount() > high && id > cancelledUpTo)
                                    low.await(20, TimeUnit.MILLISECONDS)
                            }
                            if (!ch.isOpen) return
                        } else {
                            buf.clear()
                            buf.putInt(id.toInt())
                            buf.limit(4 + minOf(chunk.toLong(), end - at).toInt())
                            // Positional reads leave the channel position unchanged, and
                            // subtracting the 4-byte header maps buffer position to file offset.
                            // The loop repeats until the chunk is full or the file ends.
                            while (buf.hasRemaining() && fc.read(buf, at + buf.position() - 4) >= 0) Unit
                            buf.flip()
                            val n = buf.remaining() - 4
                            // If nothing was read, the file ended early and this request is
                            // dropped.
                            if (n <= 0) break
                            try { ch.sendMessage(buf); at += n } catch (e: Exception) { log("send failed: ${e.message}"); return }
                        }
                    }
                }
            }
        }
    }

    companion object {
        const val CHUNK = 64 * 1024
        const val HIGH = 1 shl 20

        const val MAX_MESSAGE = 256 * 1024

        val STUN = listOf("stun:stun.cloudflare.com:3478", "stun:stun.l.google.com:19302")

        /**
         * Only the last five digits of epoch milliseconds are shown.
         */
        fun log(s: String) = println("[rtc ${System.currentTimeMillis() % 100000}] $s")
    }
}
