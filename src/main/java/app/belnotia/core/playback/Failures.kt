/*
 * Maps observed failure evidence to a kind and a certainty, and says whether an automatic retry is
 * worthwhile. diagnose checks the evidence in a fixed order: a classifiable HTTP status outranks
 * network signals, and network signals outrank stream-level flags.
 */
package app.belnotia.core.playback

object Failures {

    /**
     * Traduce un status HTTP a un motivo, o null si el status no dice nada por sí solo.
     */
    fun fromHttp(status: Int): FailureKind? = when (status) {
        // Each of these means the route exists but access was denied; retryable treats them as
        // permanent.
        401, 403,
        429,
        456, 458,
        509 -> FailureKind.REFUSED
        404, 410 -> FailureKind.NOT_FOUND
        in 500..599 -> FailureKind.SERVER
        else -> null
    }

    /**
     * El motivo, con lo que sí se vio y NADA más.
     */
    fun diagnose(e: FailureEvidence): Diagnosis {
        // A status that fromHttp can't classify, such as 200, falls through to the later checks.
        e.httpStatus?.let { status ->
            fromHttp(status)?.let { return Diagnosis(it, Certainty.CONFIRMED) }
        }
        // Only an explicit false counts here; a null online value is no evidence either way.
        if (e.online == false) return Diagnosis(FailureKind.NO_INTERNET, Certainty.CONFIRMED)
        if (e.timedOut)        return Diagnosis(FailureKind.TIMEOUT, Certainty.INFERRED)
        if (e.networkError)    return Diagnosis(
            FailureKind.UNREACHABLE,
            if (e.online == true) Certainty.CONFIRMED else Certainty.INFERRED
        )
        // notVideo antes que undecodable: si la ruta no devolvió un medio, no hay códec que
        // diagnosticar.
        if (e.httpStatus in 200..299) return when {
            e.notVideo    -> Diagnosis(FailureKind.NOT_FOUND, Certainty.INFERRED)
            e.undecodable -> Diagnosis(FailureKind.UNSUPPORTED, Certainty.INFERRED)
            else          -> Diagnosis(FailureKind.UNSTABLE, Certainty.INFERRED)
        }
        // Reached with no status, or with a non-2xx status that fromHttp ignores, and no network
        // flags set; for example, 302 with nothing else.
        return Diagnosis(FailureKind.UNKNOWN, Certainty.UNKNOWN)
    }

    /**
     * Si un reintento AUTOMÁTICO tiene sentido: no lo tiene cuando el tiempo no arregla el motivo
     * (acceso rechazado, medio inexistente, formato no soportado, DRM).
     */
    fun retryable(kind: FailureKind): Boolean = when (kind) {
        FailureKind.REFUSED,
        FailureKind.NOT_FOUND,
        FailureKind.UNSUPPORTED,
        FailureKind.DRM     -> false
        else                -> true
    }
}
