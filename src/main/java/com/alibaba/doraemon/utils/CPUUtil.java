package com.alibaba.doraemon.utils;

public class CPUUtil {
    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
