/*
 * Base success result, carrying only the uploaded file's URL.
 */
package app.upload;

public class UploadSuccess {
    public String fileUrl;
}
