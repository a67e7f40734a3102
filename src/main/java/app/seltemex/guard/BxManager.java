/*
 * Wraps the two security components behind one lazily created singleton and turns their output
 * into request headers. The constructor fetches and initialises both components and leaves a field
 * null if a step fails. buildHeaders collects sign, wua and related factors, the WebView cookies,
 * the resend marker and the plugin version, and hasWua reuses it to check for a wua header.
 */
package app.seltemex.guard;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.android.dingtalkbase.utils.UserTrackTools;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.SecurityGuardManager;
import com.alibaba.wireless.security.open.middletier.IUnifiedSecurityComponent;
import com.alibaba.wireless.security.open.middletier.fc.IFCComponent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import appinfo.StatisticsProvider;
import app.bluetooth2.StringUtils2;

/**
 * 风控服务类
 * 封装 IFCComponent 与 IUnifiedSecurityComponent
 */
public final class BxManager {
    /**
     * A process-wide flag, so the metric is registered with Statistics only once, on the first
     * reported cost.
     */
    public static final AtomicBoolean costRegistered = new AtomicBoolean(false);
    public IUnifiedSecurityComponent securityComponent;
    /**
     * BxInterceptor uses this to judge and process blocked calls, and buildHeaders uses it to read
     * the plugin version. It may be null, or not set up, if the constructor failed.
     */
    public IFCComponent fcComponent;

    /**
     * Holder idiom: the instance, and with it all component setup, is created on first access to
     * ManagerHolder.instance and shared afterwards.
     */
    public static final class ManagerHolder {
        public static final BxManager instance = new BxManager();
    }

    /**
     * 初始化
     */
    public BxManager() {
        // The steps run in order, so a failure stops the rest. If fcComponent setup throws,
        // securityComponent stays null and buildHeaders skips the factor request. Errors are only
        // logged.
        try {
            SecurityGuardManager sgManager = SecurityGuardManager.getInstance(AppManager.getInstance().getApplication());
            fcComponent = sgManager.getInterface(IFCComponent.class);
            fcComponent.setUp(AppManager.getInstance().getApplication(), new LoginInitParams());
            securityComponent = sgManager.getInterface(IUnifiedSecurityComponent.class);
            securityComponent.init(new AuthInitParams());
        } catch (SecException e) {
            TraceUtils.trace("seltemex", "BxManager", "[BXManager] init fail: " + e.getErrorCode());
        } catch (Throwable throwable) {
            TraceUtils.trace("seltemex", "BxManager", "[BXManager] init fail: " + throwable.getMessage());
        }
    }

    /**
     * 是否包含 wua 头
     *
     * @param apiName 接口
     * @param resend  重试标记信息
     * @param needWua 是否需要 wua
     * @return 不需要 wua 时为 true，否则头部中有 wua 时为 true
     */
    public boolean hasWua(String apiName, String resend, boolean needWua) {
        // Headers are built only when a wua is needed, which asks the security component for
        // factors again. An absent or empty x5-wua makes the result false.
        if (needWua) {
            SanitizedHeaderMap header = buildHeaders(apiName, resend, needWua);
            if (!header.containsKey("x5-wua") || TextUtils.isEmpty(header.get("x5-wua"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 上报获取安全因素的耗时
     * @param url 接口
     * @param cost 耗时
     * @param useWua 是否使用 wua
     */
    public static void reportCost(String url, long cost, boolean useWua) {
        // 开关 key：key_enable_report_get_security_factor_cost_android，默认为 false（关闭）状态。
        if (!DoraemonSwitch.isFeatureOpen("general", "key_enable_report_get_security_factor_cost_android", false)) {
            return;
        }
        // Without a context or a Statistics instance, nothing is reported and the registration
        // flag stays unset.
        if (Doraemon.getContext() == null) {
            return;
        }
        Statistics statistics = StatisticsProvider.getStatistics();
        if (statistics == null) {
            return;
        }
        // compareAndSet lets exactly one caller register the url and useWua dimensions and the
        // cost measure.
        if (costRegistered.compareAndSet(false, true)) {
            // 第一次需要先注册指标
            DimensionSet dimensions = DimensionSet.create();
            dimensions.addDimension("url");
            dimensions.addDimension("useWua");
            MeasureSet measures = MeasureSet.create();
            measures.addMeasure("cost");
            statistics.register("seltemex", "security_cost", dimensions, measures);
        }
        DimensionValueSet dimValues = DimensionValueSet.create(); //多维对应的值
        dimValues.setValue("url", url);
        // useWua is committed as the dimension text '1' or '0'.
        dimValues.setValue("useWua", useWua ? "1" : "0");
        MeasureValueSet measureValues = MeasureValueSet.create(); //指标对应的值
        measureValues.setValue("cost", cost);
        statistics.commit("seltemex", "security_cost", dimValues, measureValues);
        TraceUtils.trace("seltemex", "BxManager", "reportGetSecurityFactorCost=" + url + ", useWua=" + useWua + ", cost = " + cost);
    }

    /**
     * 获取安全因素
     *
     * @param apiName 接口
     * @param resend  重试标记信息
     * @param useWua  是否使用 wua
     * @return 长连接请求头
     */
    public SanitizedHeaderMap buildHeaders(String apiName, String resend, boolean useWua) {
        HashMap<String, String> securityHeader = null;
        // Without the unified security component, no factors are requested, and only cookies, the
        // resend marker and the plugin version can reach the headers.
        if (securityComponent != null) {// 必须要有 Bx 服务
            SecurityRequest request = new SecurityRequest();
            request.api = apiName;
            request.data = "bx-hasaki";
            request.env = 0;
            request.appKey = UserTrackTools.getAppkey(AppManager.getInstance().getApplication());
            // The body gets data, appkey and api only when each is non-empty, plus an empty
            // extendParas map, useWua and env 0.
            HashMap<String, String> extendParas = new HashMap<>();
            HashMap<String, Object> securityRequestBody = new HashMap<>();
            if (!TextUtils.isEmpty(request.data)) {
                securityRequestBody.put("data", request.data);
            }
            if (!TextUtils.isEmpty(request.appKey)) {
                securityRequestBody.put("appkey", request.appKey);
            }
            if (!TextUtils.isEmpty(request.api)) {
                securityRequestBody.put("api", request.api);
            }
            securityRequestBody.put("extendParas", extendParas);
            securityRequestBody.put("useWua", useWua);
            securityRequestBody.put("env", request.env);
            // Running mode 4 skips only this start trace; the end trace below is always written
            // when the component exists.
            if (4 != Doraemon.getRunningMode()) {
                TraceUtils.trace("seltemex", "BxManager", "[BXManager] getSecurityFactors, start, api = " + apiName);
            }
            try {
                // Cost is wall-clock milliseconds around getSecurityFactors alone. A call that
                // throws is not reported and leaves securityHeader null.
                long startTime = System.currentTimeMillis();
                securityHeader = securityComponent.getSecurityFactors(securityRequestBody);
                long cost = System.currentTimeMillis() - startTime;
                reportCost(apiName, cost, useWua);

            } catch (Throwable throwable) {
                TraceUtils.trace("seltemex", "BxManager", "[BXManager] getSecurityFactors fail: " + Log.getStackTraceString(throwable));
            }
            TraceUtils.trace("seltemex", "BxManager", StringUtils2.joinStrings("[BXManager] getSecurityFactors, end, api = ", apiName, ", securityHeader: ").append(securityHeader != null ? securityHeader.keySet().toString() : "").toString());
        }
        SecurityFactors securityFactors = new SecurityFactors();
        String sign, wua, umidToken, miniWua, sgext;
        if (securityHeader != null) {
            // wua is taken only when useWua is true, so a call without it never gets an x5-wua
            // header.
            wua = useWua ? securityHeader.get("wua") : null;
            sign = securityHeader.get("x-sign");
            miniWua = securityHeader.get("x-mini-wua");
            umidToken = securityHeader.get("x-umt");
            sgext = securityHeader.get("x-sgext");
            securityFactors.wua = wua;
            securityFactors.sign = sign;
            securityFactors.miniWua = miniWua;
            securityFactors.umidToken = umidToken;
            securityFactors.sgext = sgext;
        }
        // Cookies and resend are filled even when no factors came back.
        securityFactors.cookies = BxCookieHelper.getX5Cookies();
        securityFactors.resend = resend;
        try {// 获取版本
            if (fcComponent != null) {
                securityFactors.bxVersion = fcComponent.getFCPluginVersion();
            }
        } catch (SecException e) {
            TraceUtils.trace("seltemex", "BxManager", "[BXManager] getHeaders fail: " + e.getErrorCode());
        } catch (Throwable throwable) {
            TraceUtils.trace("seltemex", "BxManager", "[BXManager] getHeaders fail:" + throwable.getMessage());
        }
        // Each factor is copied under its x5- header name only when non-empty. For example, with
        // useWua false, empty cookies and resend, and a reply holding only x-sign, the result is
        // x5-sign plus x5-bx-version when a version was read.
        SanitizedHeaderMap headers = new SanitizedHeaderMap();
        if (!TextUtils.isEmpty(securityFactors.miniWua)) {//小无痕
            headers.put("x5-miniwua", securityFactors.miniWua);
        }
        if (!TextUtils.isEmpty(securityFactors.umidToken)) {//UMT
            headers.put("x5-umidToken", securityFactors.umidToken);
        }
        if (!TextUtils.isEmpty(securityFactors.sign)) {//sign
            headers.put("x5-sign", securityFactors.sign);
        }
        if (!TextUtils.isEmpty(securityFactors.sgext)) {//sgext
            headers.put("x5-sgext", securityFactors.sgext);
        }
        if (!TextUtils.isEmpty(securityFactors.bxVersion)) {// bx 版本
            headers.put("x5-bx-version", securityFactors.bxVersion);
        }
        if (!TextUtils.isEmpty(securityFactors.wua)) {//wua
            headers.put("x5-wua", securityFactors.wua);
        }
        if (!TextUtils.isEmpty(securityFactors.cookies)) {
            headers.put("x5-cookies", securityFactors.cookies);
        }
        if (!TextUtils.isEmpty(securityFactors.resend)) {
            headers.put("x5-bx-resend", securityFactors.resend);
        }
        // Only header names are logged, not their values.
        String outHeader = "[BXManager] lwpHeader: " + headers.keySet().toString();
        TraceUtils.trace("seltemex", "BxManager", outHeader);
        return headers;
    }

}
