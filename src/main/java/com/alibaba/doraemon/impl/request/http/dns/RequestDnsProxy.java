/*
 * Chains three extended resolvers in a fixed order and returns the first result that reports
 * success, otherwise the public resolver's result.
 */
package com.alibaba.doraemon.impl.request.http.dns;

import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.http.dns.impl.ConfigDns;
import com.alibaba.doraemon.impl.request.http.dns.impl.GaeaSmartDns;
import com.alibaba.doraemon.impl.request.http.dns.impl.PublicDns;

public class RequestDnsProxy extends AbsBaseDns {

    private final GaeaSmartDns mGaeaSmartDns;
    private final ConfigDns mConfigDns;
    private final PublicDns mPublicDns;
    /**
     * All three resolvers are created eagerly, one set per proxy instance.
     */
    public RequestDnsProxy(){
        mGaeaSmartDns = new GaeaSmartDns();
        mPublicDns = new PublicDns();
        mConfigDns = new ConfigDns();
    }

    /**
     * 1、优先从业务侧获取
     * 2、二方smart获取（可按开关过滤）
     * 3、sdk三方公有云httpdns
     */
    @Override
    public RequestDnsResult getDnsResultFromExtend(String host) {
        RequestDnsResult result = mConfigDns.getDnsResultFromExtend(host);
        if (result.isSuccess()) {
            return result;
        }

        // When the switch is off, result still holds the failed config result, so the check below
        // falls through to the public resolver.
        if (DoraemonSwitch.gaeaDnsEnable()) {
            result = mGaeaSmartDns.getDnsResultFromExtend(host);
        }

        if (result.isSuccess()) {
            return result;
        }
        result = mPublicDns.getDnsResultFromExtend(host);
        return result;
    }
}
