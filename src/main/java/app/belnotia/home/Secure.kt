/*
 * The HTTPS side once it is up: the certificate pin the TVs check and the port it listens on.
 */
package app.belnotia.home

data class Secure(val fingerprint: String, val port: Int)
