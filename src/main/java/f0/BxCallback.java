/*
 * The owner a risk-control interceptor reports back to (BxCallHandler).
 */
package f0;

public interface BxCallback {
}
