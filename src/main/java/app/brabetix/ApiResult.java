/*
 * The code of the server's JSON answer to an upload.
 */
package app.brabetix;

public final class ApiResult {
    public int code;
}
