/*
 * Sorts a failed remote import into a fixed set of causes. Only NETWORK and SERVER report retries
 * as true, so a worker can read retries to decide whether to schedule another attempt. ofHttp
 * turns an HTTP status into one of these causes.
 */
package app.belnotia.core.playlist

/**
 * Classifies a remote import outcome for automatic retry decisions.
 */
enum class ImportFailure {
    /** Connectivity failure. May retry. */
    NETWORK,

    /** Server failure. May retry with backoff. */
    SERVER,

    /** Invalid or missing provider credentials. Requires user action. */
    DENIED,

    /** The source reference does not exist, such as HTTP 404 or 410. */
    NOT_FOUND,

    /** Parsed successfully but contained no usable catalog entries. */
    EMPTY,

    /** Exceeds entry or byte safety limits. */
    TOO_BIG,

    /** Local database or filesystem failure. */
    STORAGE,

    /** Any other non-retryable failure. */
    OTHER;

    /** Whether automatic worker retry is sensible. */
    val retries: Boolean get() = this == NETWORK || this == SERVER

    companion object {
        /**
         * Maps HTTP status codes into the retry taxonomy: 401/403 are credential failures,
         * 404/410 are missing references, and every other status counts as a server failure.
         */
        fun ofHttp(status: Int): ImportFailure = when (status) {
            // Any status not listed here, including 429 or 500, becomes SERVER and therefore
            // counts as retryable.
            401, 403 -> DENIED
            404, 410 -> NOT_FOUND
            else -> SERVER
        }
    }
}
