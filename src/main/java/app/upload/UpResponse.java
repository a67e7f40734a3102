package app.upload;

/**
 * Reply to a legacy /up request: the up-resp header gives uploadId and fragSize, the JSON body
 * the other fields.
 */
public final class UpResponse {
    public String uploadId;
    public int fragSize;
    public String uri;
    public String hd;
    public String mediaId;
    public String authMediaId;
    public int dlpStatus;
}
