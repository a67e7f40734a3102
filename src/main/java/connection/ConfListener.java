/*
 * Told when the connection configuration changes.
 */
package connection;

public interface ConfListener {
    void onConfChanged();
}
