/*
 * Reads a byte range of a remote file over a libdatachannel peer connection: connect swaps SDP
 * through a caller-supplied function and waits for the channel to open. Binary frames arrive on
 * the channel callback, are tagged with a 4-byte stream id, and go to one queue; text replies go
 * to another queue that info and ping poll. open must come before read: it fetches the size once,
 * cancels the previous stream with a C message, and sends R requests that read keeps topping up as
 * it consumes frames.
 */
package app.belnotia.home.rtc

import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import tel.schich.libdatachannel.DataChannel
import tel.schich.libdatachannel.DataChannelCallback
import tel.schich.libdatachannel.GatheringState
import tel.schich.libdatachannel.LibDataChannel
import tel.schich.libdatachannel.PeerConnection
import tel.schich.libdatachannel.PeerConnectionCallback
import tel.schich.libdatachannel.PeerConnectionConfiguration
import tel.schich.libdatachannel.SessionDescriptionType

/** Reads a remote file over a WebRTC DataChannel ("bhome"):
 *    • [open] points reads at any byte range (seek/resume);
 *    • [read] auto-pipelines: it keeps up to [AHEAD] windows of
 *      R requests outstanding ahead of the reader offset, so the
 *      link stays busy while earlier frames are consumed. */
class RtcReader private constructor(private val pc: PeerConnection, private val ch: DataChannel) : AutoCloseable {
    /**
     * WINDOW and AHEAD are shared by every reader, and changes apply from the next requestMore;
     * the defaults keep 2 MiB × 4 = 8 MiB requested ahead.
     */
    companion object {
        /** Bytes asked for per R message. */
        var WINDOW = 2 * 1024 * 1024

        /** Target windows of R requests outstanding. */
        var AHEAD = 4

        /** Run the ICE dance: gather a full SDP offer, hand it to [signal],
            apply the answer it returns, and open the DataChannel. [signal]
            carries the offer/answer exchange over any transport. */
        fun connect(
            signal: (String) -> String,
            stun: List<String> = RtcFileServer.STUN,
            timeoutMs: Long = 15000
        ): RtcReader {
            LibDataChannel.initialize()
            val cfg = PeerConnectionConfiguration.DEFAULT
                .withIceServers(stun.map { URI(it) })
                .withMaxMessageSize(RtcFileServer.MAX_MESSAGE)
            val pc = PeerConnection.createPeer(cfg)
            // Completes only when gathering finishes, so the offer handed to signal already holds
            // every local candidate.
            val gathered = CompletableFuture<String?>()
            pc.onGatheringStateChange.register(PeerConnectionCallback.GatheringStateChange { p, st ->
                if (st == GatheringState.RTC_GATHERING_COMPLETE)
                    gathered.complete(p.localDescription())
            })
            // The channel must exist before the offer is gathered so that the SDP includes it.
            val ch = pc.createDataChannel("bhome")
            val opened = CompletableFuture<Unit>()
            ch.onOpen.register(DataChannelCallback.Open { opened.complete(Unit) })
            // An error before open fails the wait below, so connect throws instead of timing out.
            ch.onError.register(DataChannelCallback.Error { _, e -> opened.completeExceptionally(IOException(e)) })
            // The reader is built before waiting so its message callbacks are in place before any
            // frame arrives, and so the catch block can close both pc and ch.
            val reader = RtcReader(pc, ch)
            try {
                // A timeout, or a null description hitting !!, lands in the catch and becomes an
                // IOException.
                val offer = gathered.get(timeoutMs, TimeUnit.MILLISECONDS)!!
                val answer = signal(offer)
                pc.setRemoteDescription(answer, SessionDescriptionType.ANSWER)
                opened.get(timeoutMs, TimeUnit.MILLISECONDS)
                return reader
            } catch (e: Exception) {
                reader.close()
                throw IOException("could not connect: ${e.message}", e)
            }
        }
    }

    /**
     * Every open takes the next id, starting at 1.
     */
    private val nextId = AtomicLong(1)

    /** Wire id of the stream currently being read. Ids are global and
        monotonic; binaries of abandoned streams are discarded via this. */
    @Volatile private var streamId = Long.MAX_VALUE
    /**
     * Entries pair a stream id with its payload; id -1 is the close marker.
     */
    private val queue = LinkedBlockingQueue<Pair<Long, ByteArray>>()
    private val texts = LinkedBlockingQueue<String>()
    @Volatile private var closed = false

    var size = -1L
        private set

    // current stream window
    private var requestedEnd = 0L   // highest offset already asked for
    private var streamEnd = 0L      // end of the current open()
    private var pos = 0L            // reader offset (absolute)
    private var current: ByteArray? = null
    private var currentAt = 0

    init {
        ch.onMessage.register(object : DataChannelCallback.Message {
            override fun onText(channel: DataChannel, text: String) { texts.offer(text) }
            override fun onBinary(channel: DataChannel, buffer: ByteBuffer) {
                // Reads the id as unsigned 32-bit without moving the position, so bytes FF FF FF
                // FF give 4294967295.
                val id = buffer.getInt(buffer.position()).toLong() and 0xFFFFFFFFL
                if (id < streamId) return // late frame of an abandoned stream
                // The payload is everything after the 4 id bytes.
                val data = ByteArray(buffer.remaining() - 4)
                buffer.position(buffer.position() + 4)
                buffer.get(data)
                queue.offer(id to data)
            }
        })
        // The marker wakes a read blocked in poll, so it throws "channel closed" instead of
        // waiting out its timeout.
        ch.onClosed.register(DataChannelCallback.Closed { closed = true; queue.offer(-1L to ByteArray(0)) })
        ch.onError.register(DataChannelCallback.Error { _, e -> RtcFileServer.log("reader channel error: $e") })
    }

    /** Point the reader at [start] and stream [length] bytes (default: to EOF). */
    fun open(start: Long, length: Long = -1) {
        if (size < 0) size = info()
        val nid = nextId.getAndIncrement()
        // From the second open on, the previous stream is cancelled: nid 2 sends "C 1".
        if (nid > 1) ch.sendMessage("C ${nid - 1}")
        // The new id is set before the queue is cleared, so the callback stops queuing older
        // frames and clear removes the ones already queued.
        streamId = nid
        queue.clear()
        current = null
        // The end is clamped to the file size: size 10, start 8, length 5 gives streamEnd 10.
        pos = start; streamEnd = if (length < 0) size else minOf(size, start + length)
        requestedEnd = start
        requestMore()
    }

    /**
     * With pos 0, streamEnd 5 MiB and WINDOW 2 MiB, this sends R at 0/2 MiB, 2/2 MiB and 4/1 MiB,
     * then stops. On a long stream, once pos moves by even one byte, the gap drops below 8 MiB and
     * one more window is sent.
     */
    private fun requestMore() {
        // keep AHEAD windows ahead of the reader offset
        while (requestedEnd < streamEnd && requestedEnd - pos < WINDOW.toLong() * AHEAD) {
            val length = minOf(WINDOW.toLong(), streamEnd - requestedEnd)
            ch.sendMessage("R $streamId ${requestedEnd} $length")
            requestedEnd += length
        }
    }

    /** Copy at most [len] bytes of the current frame into [buf]. Returns bytes read, or -1 at the end of the stream. */
    fun read(buf: ByteArray, off: Int, len: Int, timeoutMs: Long = 15000): Int {
        // The end is judged by pos, so once streamEnd bytes are delivered this returns -1 even if
        // frames remain queued.
        if (pos >= streamEnd) return -1
        var data = current
        // Skips frames of other streams and exhausted or empty frames; the timeout applies to each
        // poll, not to the whole call.
        while (data == null || currentAt >= data.size) {
            val frame = queue.poll(timeoutMs, TimeUnit.MILLISECONDS)
                ?: throw IOException("no data for $timeoutMs ms")
            val id = frame.first
            if (id < 0) throw IOException("channel closed")
            if (id == streamId) { // frames of abandoned streams are dropped
                data = frame.second; current = data; currentAt = 0
            }
        }
        // A call never spans frames: a 256 KiB frame read with len 100 KiB yields 100, 100, then
        // 56 KiB.
        val n = minOf(len, data.size - currentAt)
        System.arraycopy(data, currentAt, buf, off, n)
        currentAt += n
        pos += n
        requestMore()
        return n
    }

    /** Sends "P <nonce>" and waits for it to be echoed; returns the round trip in ms. */
    fun ping(): Double {
        // The nonce doubles as the send time; texts that do not match, including stale pongs, are
        // consumed and dropped.
        val nonce = System.nanoTime()
        ch.sendMessage("P $nonce")
        while (true) {
            val t = texts.poll(5, TimeUnit.SECONDS) ?: throw IOException("no pong")
            if (t == "P $nonce") return (System.nanoTime() - nonce) / 1e6
        }
    }

    private fun info(): Long {
        ch.sendMessage("I")
        while (true) {
            // Texts without the "I " prefix are dropped; a non-numeric size throws
            // NumberFormatException.
            val t = texts.poll(10, TimeUnit.SECONDS) ?: throw IOException("no info")
            if (t.startsWith("I ")) return t.substring(2).trim().toLong()
        }
    }

    /** Selected ICE candidate pair, or "?" if it can't be read. */
    fun route(): String = runCatching { pc.selectedCandidatePair().toString() }.getOrDefault("?")

    override fun close() {
        // Each close is wrapped separately, so a failing channel close still closes the peer
        // connection.
        runCatching { ch.close() }
        runCatching { pc.close() }
    }
}
