/*
 * Stand-in for the Java binding tel.schich:libdatachannel-java (package tel.schich.libdatachannel),
 * which the registry does not serve. It keeps only the members this program calls, in the binding's
 * shapes, and really carries the messages: each PeerConnection is one plain TCP connection. The
 * answerer listens and describes a TCP host candidate for each local IPv4 address (loopback last);
 * the offerer dials them. The a=fingerprint:sha-256 of each side is the hash of a per-peer secret
 * that the two sides reveal to each other on connecting, and each checks it against the other's
 * SDP. Messages are reliable and ordered; bufferedAmount and the low-water event are real.
 *
 * It is a stand-in: no ICE, DTLS or SCTP, ICE servers are ignored, so it does not talk to a
 * browser or to a real WebRTC peer (libdatachannel, Android), only to itself.
 */
package tel.schich.libdatachannel

import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** The native library's entry point. */
object LibDataChannel {
    /** Nothing to load: the stand-in is plain JDK code. Safe to call any number of times. */
    @JvmStatic
    fun initialize() {}
}

/** Immutable peer configuration; each `with` returns a changed copy. */
class PeerConnectionConfiguration private constructor(internal val maxMessageSize: Int) {
    /** Kept for the shape only: the TCP stand-in asks no STUN server and has no MTU. */
    fun withIceServers(servers: Collection<URI>) = this
    fun withMaxMessageSize(size: Int) = PeerConnectionConfiguration(size)
    fun withMtu(mtu: Int) = this

    companion object {
        /** 65536 is the size WebRTC assumes when a description names none. */
        @JvmField
        val DEFAULT = PeerConnectionConfiguration(65536)
    }
}

enum class GatheringState { RTC_GATHERING_COMPLETE }

enum class PeerState { RTC_CONNECTED, RTC_DISCONNECTED, RTC_FAILED, RTC_CLOSED }

enum class SessionDescriptionType { OFFER, ANSWER }

/** Listeners of one event. Callbacks run on the connection's own threads, as the native ones do. */
class EventListenerContainer<T : Any> internal constructor(private val name: String) {
    private val listeners = CopyOnWriteArrayList<T>()

    fun register(listener: T) { listeners.add(listener) }

    internal fun clear() = listeners.clear()

    /** A listener that throws does not stop the others nor the thread that delivers events. */
    internal fun fire(call: (T) -> Unit) {
        for (l in listeners) try { call(l) } catch (e: Exception) {
            System.err.println("libdatachannel stand-in: $name listener failed: $e")
        }
    }
}

object PeerConnectionCallback {
    fun interface GatheringStateChange { fun onGatheringStateChange(peer: PeerConnection, state: GatheringState) }
    fun interface StateChange { fun onStateChange(peer: PeerConnection, state: PeerState) }
    fun interface DataChannel { fun onDataChannel(peer: PeerConnection, channel: tel.schich.libdatachannel.DataChannel) }
}

object DataChannelCallback {
    fun interface Open { fun onOpen(channel: DataChannel) }
    fun interface Closed { fun onClosed(channel: DataChannel) }
    fun interface Error { fun onError(channel: DataChannel, error: String) }
    fun interface BufferedAmountLow { fun onBufferedAmountLow(channel: DataChannel) }
    fun interface TextMessage { fun onText(channel: DataChannel, text: String) }
    fun interface BinaryMessage { fun onBinary(channel: DataChannel, buffer: ByteBuffer) }

    /** Text and binary messages of one channel, in the order they were sent. */
    interface Message : TextMessage, BinaryMessage {
        companion object {
            /** Takes text messages only; binary ones are ignored. */
            @JvmStatic
            fun handleText(handler: TextMessage): Message = object : Message {
                override fun onText(channel: DataChannel, text: String) = handler.onText(channel, text)
                override fun onBinary(channel: DataChannel, buffer: ByteBuffer) {}
            }
        }
    }
}
