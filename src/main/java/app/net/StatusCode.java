/*
 * Maps each response outcome to a numeric code, grouped by hundreds: 1xx still in progress, 2xx
 * and 3xx results, 4xx request-side failures, 5xx server failures, 600 for a broken network and
 * 1000 for anything unknown.
 */
package app.net;

/**
 * Response status codes
 */
public enum StatusCode {
    /**
     * Trying
     */
    TRYING(100),
    /**
     * Partial response
     */
    PARTIAL(102),
    /**
     * Ok
     */
    OK(200),
    /**
     * Not modified
     */
    NOT_MODIFIED(304),

    /**
     * Bad request
     */
    BAD_REQUEST(400),
    /**
     * Unauthorized action
     */
    UNAUTHORIZED(401),
    /**
     * Forbidden operation
     */
    FORBIDDEN(403),
    /**
     * No resource found
     */
    NOT_FOUND(404),
    /**
     * Request timeout
     */
    REQUEST_TIMEOUT(408),
    /**
     * Schedule change
     */
    SCHEDULE_CHANGE(410),
    /**
     * Try later
     */
    TRY_LATER(418),
    /**
     * Illegal sync state
     */
    ILLEGAL_SYNC_STATE(420),
    /**
     * Request cancelled
     */
    REQUEST_CANCELLED(422),
    /**
     * Too many requests
     */
    TOO_MANY_REQUESTS(429),

    /**
     * Internal server errors
     */
    INTERNAL_SERVER_ERROR(500),

    /**
     * Service unavailable
     */
    SERVICE_UNAVAILABLE(503),

    /**
     * Network broken
     */
    NETWORK_BROKEN(600),
    /**
     * Unknown
     */
	UNKNOWN(1000);

    /**
     * Each constant has its own code, so a code names exactly one constant; no reverse lookup from
     * code to constant is defined here.
     */
    public final int code;

    StatusCode(int code) {
        this.code = code;
    }
}
