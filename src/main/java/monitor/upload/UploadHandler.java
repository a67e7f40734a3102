/*
 * A handler that UploadManager keeps for one kind of upload, under that kind's key.
 */
package monitor.upload;

public interface UploadHandler {
}
