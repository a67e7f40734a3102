/*
 * Reports GaeaHttp degrade events to CoreStatistic under module gaea_http and point degrade, with
 * host, code and reason as dimensions and no measures. The single instance registers that point
 * once, when it is first created, so commits made through getInstance always follow registration.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.gaeahttp;

import com.alibaba.doraemon.stats.CoreStatistic;

import java.util.ArrayList;
import java.util.HashMap;

public class GaeaHttpStatistic {
    
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully registered instance.
     */
    private static volatile GaeaHttpStatistic sInstance;
    
    private static final String MODULE = "gaea_http";
    private static final String POINT_DEGRADE = "degrade";
    
    private static final String DIMEN_HOST = "host";
    private static final String DIMEN_CODE = "code";
    private static final String DIMEN_REASON = "reason";
    
    private GaeaHttpStatistic() {
        register();
    }
    
    public static GaeaHttpStatistic getInstance() {
        if (null == sInstance) {
            synchronized (GaeaHttpStatistic.class) {
                if (null == sInstance) {
                    sInstance = new GaeaHttpStatistic();
                }
            }
        }
        
        return sInstance;
    }
    
    /**
     * The dimension names here must match the keys used in commitDegrade; the measure list is
     * empty.
     */
    private void register() {
        ArrayList<String> dimensionSet = new ArrayList<String>();
        dimensionSet.add(DIMEN_HOST);
        dimensionSet.add(DIMEN_CODE);
        dimensionSet.add(DIMEN_REASON);
        
        ArrayList<String> measureSet = new ArrayList<String>();
        
        CoreStatistic.getInstance().register(MODULE, POINT_DEGRADE, dimensionSet, measureSet);
    }
    
    /**
     * Each call commits one event; values go in as given, so a null code or reason is passed on as
     * a null dimension value.
     */
    public void commitDegrade(final String host, final String code, final String reason) {
        HashMap<String, String> dimensions = new HashMap<String, String>();
        dimensions.put(DIMEN_HOST, host);
        dimensions.put(DIMEN_CODE, code);
        dimensions.put(DIMEN_REASON, reason);
        
        HashMap<String, Double> measures = new HashMap<String, Double>();
        
        CoreStatistic.getInstance().commit(MODULE, POINT_DEGRADE, dimensions, measures);
    }
}
