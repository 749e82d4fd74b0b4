/*
 * Chooses the HomeCheck verdict shown when playback can't reach home, and keeps an earlier away
 * verdict over a newer one. A missing licence is checked first, then whether the port answered,
 * then a 409 offer status.
 */
package app.belnotia.core.playback

/**
 * Puro: qué se le dice al usuario cuando no puede llegar a lo suyo.
 *
 * Verdictos distintos piden mensajes distintos: que no hay sesión es un problema de la app; que
 * no hay ruta es del teléfono con su casa.
 */
object AwayFromHome {

    fun outcome(licensed: Boolean, offerStatus: Int?, answered: Boolean): HomeCheck = when {
        !licensed -> HomeCheck.NEEDS_ACCOUNT
        // el puerto contestó aunque fuera con un error: el teléfono tiene ruta hasta la casa y es
        // la cuenta la que no vale allí. Otra forma de no llegar, otro remedio.
        answered -> HomeCheck.NEEDS_ACCOUNT
        // A 409 matters only when nothing answered; any other status, or none, stays NOT_ASKED.
        offerStatus == 409 -> HomeCheck.SILENT
        else -> HomeCheck.NOT_ASKED
    }

    /** Un veredicto anterior de lejanía ([HomeCheck.away]) se conserva; si no, vale el nuevo. */
    fun kept(earlier: HomeCheck?, now: HomeCheck): HomeCheck =
        if (earlier != null && earlier.away) earlier else now
}
