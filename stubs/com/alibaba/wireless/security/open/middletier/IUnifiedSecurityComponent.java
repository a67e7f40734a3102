// Stand-in for the security guard SDK's risk-control component: it produces no factors.
package com.alibaba.wireless.security.open.middletier;

import com.alibaba.wireless.security.open.SecException;

import java.util.HashMap;

public interface IUnifiedSecurityComponent {
    void init(Object params) throws SecException;

    HashMap<String, String> getSecurityFactors(Object request) throws SecException;
}
