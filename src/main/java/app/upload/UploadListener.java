/*
 * Callbacks an upload reports to: progress with sizes, failure with an error, and success.
 */
package app.upload;

public interface UploadListener {

    void onProgress(long totalSize, long loadSize, UploadRequest request);

    void onFailure(UploadError.UploadErrorBase error);

    void onSuccess(UploadSuccess uploadSuccess);
}
