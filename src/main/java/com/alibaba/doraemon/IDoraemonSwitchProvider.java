package com.alibaba.doraemon;

public interface IDoraemonSwitchProvider {
    boolean isFeatureOpen(String group, String key, boolean defaultValue);

    String getAbKeyString(String group, String key, String defaultValue);
}
