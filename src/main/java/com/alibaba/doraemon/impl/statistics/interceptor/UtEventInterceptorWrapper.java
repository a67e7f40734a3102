/*
 * Decorates an existing UT event intercept listener with a satellite network gate. Each override
 * first asks RequestNetworkService whether the device is on a satellite network and, if so,
 * returns true to intercept without consulting anyone else. Otherwise it hands the same arguments
 * to the wrapped listener and returns its answer, or falls back to the base class implementation
 * when no listener was wrapped. The network check always comes first, so the wrapped listener
 * never sees events while a satellite network is reported.
 */
package com.alibaba.doraemon.impl.statistics.interceptor;

import com.alibaba.doraemon.request.RequestNetworkService;
import com.alibaba.doraemon.statistics.UtEventInterceptListener;

import java.util.Map;

public class UtEventInterceptorWrapper extends UtEventInterceptListener {

    /**
     * Set once in the constructor and may be null; null routes every event to the superclass
     * behaviour.
     */
    private final UtEventInterceptListener mOriginInterceptListener;

    public UtEventInterceptorWrapper(UtEventInterceptListener tOriginInterceptListener){
        mOriginInterceptListener = tOriginInterceptListener;
    }

    @Override
    public boolean onCtrlClicked(String pageName, String arg1, Map<String, String> args){
        boolean interception = false;
        // Checked before delegation, so on a satellite network the wrapped listener is bypassed
        // completely.
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        } else if (mOriginInterceptListener != null) {
            interception = mOriginInterceptListener.onCtrlClicked(pageName, arg1, args);
        } else {
            // With no wrapped listener the result is whatever UtEventInterceptListener itself
            // returns for this event.
            interception = super.onCtrlClicked(pageName, arg1, args);
        }

        return interception;
    }

    @Override
    public boolean onCtrlClickedWithBtn(String pageName, String arg1, Map<String, String> args){
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        } else if (mOriginInterceptListener != null) {
            interception = mOriginInterceptListener.onCtrlClickedWithBtn(pageName, arg1, args);
        } else {
            interception = super.onCtrlClickedWithBtn(pageName, arg1, args);
        }

        return interception;
    }

    @Override
    public boolean onExposureManual(String pageName, String arg1, String tspm, String spm, Map<String, String> args){
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        } else if (mOriginInterceptListener != null) {
            // All four arguments, including both spm values, are passed through unchanged.
            interception = mOriginInterceptListener.onExposureManual(pageName, arg1, tspm, spm, args);
        } else {
            interception = super.onExposureManual(pageName, arg1, tspm, spm, args);
        }

        return interception;
    }

    @Override
    public boolean onItemClicked(String pageName, String arg1, Map<String, String> args){
        boolean interception = false;
        if (RequestNetworkService.getInstance().isSatelliteNetwork()) {
            interception = true;
        } else if (mOriginInterceptListener != null) {
            interception = mOriginInterceptListener.onItemClicked(pageName, arg1, args);
        } else {
            interception = super.onItemClicked(pageName, arg1, args);
        }

        return interception;
    }
}
