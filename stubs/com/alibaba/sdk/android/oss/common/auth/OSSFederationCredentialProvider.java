// Stand-in for the Aliyun OSS Android SDK: supplies STS credentials for each request.
package com.alibaba.sdk.android.oss.common.auth;

public abstract class OSSFederationCredentialProvider {
    public abstract OSSFederationToken getFederationToken();
}
