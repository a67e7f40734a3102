/*
 * What BrabetixUploader keeps of the server's answer: its signature header, its clock
 * (x-brabetix-timestamp) and its body.
 */
package app.brabetix;

public final class ResponseData {
    public String signature;
    public long timestamp;
    public byte[] data;
}
