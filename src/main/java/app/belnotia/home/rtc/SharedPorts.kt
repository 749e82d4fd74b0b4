/*
 * Supplies TcpPunch with client and listening sockets that have SO_REUSEADDR set before they bind,
 * so several sockets can hold the same local port. The option is set on the channel's raw file
 * descriptor through the JDK's internal sun.nio.ch classes, which are reached by reflection. That
 * reflective lookup is done once, lazily, and its Result is reused: share reads it and rethrows a
 * stored failure on every call. socket and server both open an IPv4 channel, share it and only
 * then bind it. install runs the check probe once and registers this object only on Windows, and
 * only when the probe succeeds.
 */
package app.belnotia.home.rtc

import app.belnotia.core.home.TcpPunch
import java.io.FileDescriptor
import java.io.IOException
import java.lang.reflect.Method
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketOption
import java.net.StandardProtocolFamily
import java.net.StandardSocketOptions
import java.nio.channels.NetworkChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel

/**
 * The punch port made shareable with `SO_REUSEADDR`, so the many connections
 * that try to leave from that one port are allowed to overlap.
 *
 * Installed only on Windows, where otherwise only one attempt can use the
 * punch port.
 */
object SharedPorts : TcpPunch.Ports {

    /**
     * The Java internals, reached by reflection. If any of these cannot be
     * found or opened, this lookup fails and the install says so.
     */
    private val access: Result<Access> by lazy {
        // runCatching stores a lookup failure as a Result instead of letting it escape the lazy
        // initializer, so every later call sees the same failure. One example is setAccessible
        // refusing because the java.base module is not opened.
        runCatching {
            val net = Class.forName("sun.nio.ch.Net")
            val set = net.getDeclaredMethod(
                "setSocketOption", FileDescriptor::class.java,
                SocketOption::class.java, Any::class.java,
            )
            val fd = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredMethod("getFD")
            val serverFd = Class.forName("sun.nio.ch.ServerSocketChannelImpl").getDeclaredMethod("getFD")
            listOf(set, fd, serverFd).forEach { it.setAccessible(true) }
            Access(fd, serverFd, set)
        }
    }

    private class Access(val fd: Method, val serverFd: Method, val set: Method)

    /**
     * Allow this channel's port to be shared — by listeners and by whoever
     * leaves from it: `SO_REUSEADDR`, set through `Net.setSocketOption` on
     * the channel's own file descriptor.
     */
    private fun share(ch: NetworkChannel) {
        val a = access.getOrThrow()
        /**
         * Client and server channels have separate implementation classes, each with its own
         * getFD, so the getter is chosen by channel type. Any other NetworkChannel falls through
         * to the client getter.
         */
        val fd = (if (ch is ServerSocketChannel) a.serverFd else a.fd).invoke(ch) as FileDescriptor
        /**
         * The method is static, so the receiver is null. SO_REUSEADDR only affects a bind that
         * happens after it is set, so this must come before bind.
         */
        a.set.invoke(null, fd, StandardSocketOptions.SO_REUSEADDR, true)
    }

    override fun socket(at: InetSocketAddress): Socket {
        val ch = SocketChannel.open(StandardProtocolFamily.INET)
        try {
            share(ch)
            // If bind fails here, the port is already taken by a socket that did not share it.
            ch.bind(at)
            return ch.socket()
        } catch (e: Throwable) {
            runCatching { ch.close() }
            // Reflection failures arrive as exceptions that are not IOExceptions, such as
            // InvocationTargetException or the stored lookup failure. They are wrapped so that
            // callers only ever see IOException. The channel is closed first so the port is not
            // left held.
            throw if (e is IOException) e else IOException("cannot share the punch port: $e", e)
        }
    }

    override fun server(at: InetSocketAddress, backlog: Int): ServerSocket {
        val ch = ServerSocketChannel.open(StandardProtocolFamily.INET)
        try {
            share(ch)
            ch.bind(at, backlog)
            return ch.socket()
        } catch (e: Throwable) {
            runCatching { ch.close() }
            throw if (e is IOException) e else IOException("cannot share the punch port: $e", e)
        }
    }

    /**
     * Does the setup work on this machine? Go through the real path: a
     * listener shares its port, and two sharers then bind to that same
     * port at once.
     *
     * Returns null on success, or why it did not.
     */
    fun check(): String? = runCatching {
        val loopback = InetAddress.getByName("127.0.0.1")
        server(InetSocketAddress(loopback, 0), 1).use { l ->
            val at = InetSocketAddress(loopback, l.localPort)
            // Port 0 lets the system pick a free port for the listener. Two client sockets bound
            // to that same port at once is exactly what fails without sharing. The sockets are
            // only bound, never connected.
            socket(at).use { _ -> socket(at).use { } }
        }
    }.exceptionOrNull()?.let { e ->
        val cause = e.cause ?: e
        "${cause.javaClass.simpleName}: ${cause.message}"
    }

    /**
     * Make it [TcpPunch]'s port source, but only where the setup works.
     *
     * Answers what happened, so the log says so.
     */
    fun install(): String = installed

    private val installed: String by lazy {
        // If os.name is missing, the machine counts as not being Windows.
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) {
            // Nothing to install outside Windows.
            "the system's own sockets share it"
        } else {
            val why = check()
            if (why == null) {
                // The probe passed, so TcpPunch now takes all its sockets from this object.
                TcpPunch.ports = SharedPorts
                "all 33 attempts share it"
            } else
                "only one attempt can use it on Windows ($why); " +
                    "is --add-opens java.base/sun.nio.ch=ALL-UNNAMED missing?"
        }
    }
}
