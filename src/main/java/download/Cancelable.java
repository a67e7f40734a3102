/*
 * Lets a caller stop ongoing work through one cancel call.
 */
package download;

public interface Cancelable {
    void cancel();
}
