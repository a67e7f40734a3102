/*
 * A carrier for api, data, appKey and env when building the factor request.
 */
package app.seltemex.guard;

public final class SecurityRequest {
    /**
     * 请求数据
     */
    public String data;
    /**
     * 请求接口名称
     */
    public String api;
    /**
     * APPKEY
     */
    public String appKey;
    /**
     * 请求环境
     */
    public int env;
}
