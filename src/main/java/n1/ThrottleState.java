/*
 * Per-handler throttle state kept by BxCallHandler.
 */
package n1;

public final class ThrottleState {
}
