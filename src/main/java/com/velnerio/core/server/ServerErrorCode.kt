package com.velnerio.core.server

/**
 * A coarse, **deterministic** app-layer failure category. Reactions switch on THIS —
 * never on message text. The first nine are the server's own wire codes; the last three
 * are client-side classifications the wire cannot express.
 */
enum class ServerErrorCode(val wire: String?) {
    BAD_REQUEST("bad_request"),
    UNAUTHORIZED("unauthorized"),
    SESSION_REVOKED("session_revoked"),
    FORBIDDEN("forbidden"),
    NOT_FOUND("not_found"),
    CONFLICT("conflict"),
    TOO_MANY_ATTEMPTS("too_many_attempts"),
    INTERNAL("internal"),
    UPSTREAM("upstream"),

    /** Client-side: transport failure / timeout — no HTTP round-trip happened. */
    NETWORK(null),

    /** Client-side: a bearer-authenticated call with no signed-in session. */
    NOT_SIGNED_IN(null),

    /** A code the client does not know. */
    UNKNOWN(null);

    companion object {
        /**
         * Classifies a server `code`, falling back to the HTTP status for a missing or
         * unknown code.
         */
        fun fromWire(code: String?, httpStatus: Int): ServerErrorCode {
            // A known wire code always wins over the status. A null code never matches, because
            // client-side entries have a null wire.
            entries.firstOrNull { it.wire != null && it.wire == code }?.let { return it }
            // Status fallback: 401 and 403 give UNKNOWN and any 5xx gives INTERNAL, so
            // UNAUTHORIZED, FORBIDDEN, SESSION_REVOKED and UPSTREAM only come from a wire code.
            return when (httpStatus) {
                400 -> BAD_REQUEST
                401, 403 -> UNKNOWN
                404 -> NOT_FOUND
                409 -> CONFLICT
                429 -> TOO_MANY_ATTEMPTS
                in 500..599 -> INTERNAL
                else -> UNKNOWN
            }
        }
    }
}
