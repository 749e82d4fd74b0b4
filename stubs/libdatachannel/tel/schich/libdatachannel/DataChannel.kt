/*
 * Part of the libdatachannel stand-in (see LibDataChannel.kt): the one data channel of a
 * PeerConnection, carried over its TCP connection. Reliable and ordered.
 */
package tel.schich.libdatachannel

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

class DataChannel internal constructor(private val pc: PeerConnection, private val label: String) {
    @JvmField val onOpen = EventListenerContainer<DataChannelCallback.Open>("open")
    @JvmField val onClosed = EventListenerContainer<DataChannelCallback.Closed>("closed")
    @JvmField val onError = EventListenerContainer<DataChannelCallback.Error>("error")
    @JvmField val onMessage = EventListenerContainer<DataChannelCallback.Message>("message")
    @JvmField val onBufferedAmountLow = EventListenerContainer<DataChannelCallback.BufferedAmountLow>("buffered amount low")

    @Volatile private var open = false
    @Volatile private var shut = false
    @Volatile private var maxMessage = 0
    /** Bytes handed to [sendMessage] and not yet written to the socket. */
    private val buffered = AtomicLong()
    @Volatile private var lowThreshold = 0L

    val isOpen: Boolean get() = open && !shut

    fun label(): String = label

    fun sendMessage(text: String) = send(Frame.TEXT, text.encodeToByteArray())

    /** The bytes are copied at once and the buffer's position is left as it was. */
    fun sendMessage(buffer: ByteBuffer) = send(Frame.BINARY, ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) })

    private fun send(kind: Char, bytes: ByteArray) {
        check(isOpen) { "data channel not open" }
        check(bytes.size <= maxMessage) { "message of ${bytes.size} bytes over the maximum of $maxMessage" }
        buffered.addAndGet(bytes.size.toLong())
        pc.send(Frame(kind, bytes, this))
    }

    fun bufferedAmount(): Int = buffered.get().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    /** [onBufferedAmountLow] fires when the buffered amount falls from above this to it or below. */
    fun bufferedAmountLowThreshold(amount: Int) { lowThreshold = amount.toLong() }

    /** Tells the remote, which hears onClosed; the local listeners are dropped, as the binding does. */
    fun close() {
        val wasOpen = isOpen
        shut()
        forget()
        if (wasOpen) pc.send(Frame(Frame.CHANNEL_CLOSE, ByteArray(0)))
    }

    internal fun opened(maxMessage: Int) { this.maxMessage = maxMessage; open = true }

    internal fun shut() { shut = true }

    internal fun forget() {
        onOpen.clear(); onClosed.clear(); onError.clear(); onMessage.clear(); onBufferedAmountLow.clear()
    }

    /** Called by the writer after each message left for the socket. */
    internal fun written(n: Int) {
        val after = buffered.addAndGet(-n.toLong())
        if (after <= lowThreshold && after + n > lowThreshold && isOpen) onBufferedAmountLow.fire { it.onBufferedAmountLow(this) }
    }

    internal fun text(t: String) { if (isOpen) onMessage.fire { it.onText(this, t) } }

    internal fun binary(b: ByteArray) { if (isOpen) onMessage.fire { it.onBinary(this, ByteBuffer.wrap(b)) } }

    /** The remote closed the channel, or the connection ended ([error] says how, when it failed). */
    internal fun remoteClosed(error: String?) {
        if (shut) return
        shut = true
        if (error != null) onError.fire { it.onError(this, error) }
        onClosed.fire { it.onClosed(this) }
    }
}
