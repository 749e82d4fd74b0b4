/*
 * One SSDP datagram read by Upnp.reply: the device's UDN, the URL of its description, the SERVER
 * header, and whether it was a byebye (the device is leaving).
 */
package app.belnotia.core.home

data class SsdpReply(val udn: String, val location: String, val server: String, val byeBye: Boolean)
