/*
 * Success result that adds status, retries, token, upload URL, message, remote name and md5.
 */
package app.upload;

public final class UploadResult extends UploadSuccess {
    public int statusCode;
    public int retries;
    public String token;
    public String uploadUrl;
    public String message;
    public String remoteName;
    public String md5;
}
