/*
 * A plain holder that BxManager.buildHeaders fills before copying its non-empty values into
 * headers.
 */
package app.seltemex.guard;

/**
 * 安全因素
 */
public final class SecurityFactors {
    public String sign;
    public String miniWua;
    public String sgext;
    public String umidToken;
    public String cookies;
    public String wua;
    public String resend;
    public String bxVersion;
}
