package com.alibaba.doraemon;

public interface IDoraemonSwitchProvider {
    boolean isFeatureOpen(String group, String key, boolean defaultValue);

    String getAbKeyString(String group, String key, String defaultValue);

    /** Decodes a body that came compressed over a satellite link; null when it can't. */
    byte[] decodeFromSatellite(java.io.InputStream data) throws java.io.IOException;
}
