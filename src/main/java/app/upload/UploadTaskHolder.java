/*
 * Holds no state: its constructor takes an UploadTask and keeps nothing.
 */
package app.upload;

public final class UploadTaskHolder {

    public UploadTaskHolder(UploadTask task) {
    }
}
