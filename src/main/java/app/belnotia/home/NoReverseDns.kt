/*
 * Resolves names for the whole process through the JDK resolver service-provider interface.
 * Forward lookups go to the built-in resolver unchanged, and every reverse lookup throws
 * UnknownHostException at once, so no query ever leaves the machine.
 */
package app.belnotia.home

import java.net.InetAddress
import java.net.UnknownHostException
import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolverProvider
import java.util.stream.Stream

/**
 * No reverse DNS, anywhere in the process: forward lookups go to the built-in resolver,
 * reverse lookups fail at once.
 */
class NoReverseDns : InetAddressResolverProvider() {
    override fun get(configuration: InetAddressResolverProvider.Configuration): InetAddressResolver {
        val builtin = configuration.builtinResolver()
        return object : InetAddressResolver {
            override fun lookupByName(host: String, lookupPolicy: InetAddressResolver.LookupPolicy): Stream<InetAddress> = builtin.lookupByName(host, lookupPolicy)
            // Callers such as InetAddress.getHostName catch this exception and fall back to the
            // literal address.
            override fun lookupByAddress(addr: ByteArray): String = throw UnknownHostException("no reverse lookups")
        }
    }
    override fun name(): String = "belnotia-no-reverse-dns"
}
