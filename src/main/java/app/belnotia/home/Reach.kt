/*
 * Lets the host refresh and release the reach for a given port.
 */
package app.belnotia.home

/** The contract the host knows about the reach. */
interface Reach {
    fun refresh(port: Int): Router.Result
    fun release(port: Int)
}
