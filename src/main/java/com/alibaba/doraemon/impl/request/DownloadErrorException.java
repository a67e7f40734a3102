package com.alibaba.doraemon.impl.request;

/** A failed download, with the error code that the downloader or a segment handler gave. */
public class DownloadErrorException extends Exception {
    private final String mErrCode;

    public DownloadErrorException(String errCode, String errMsg) {
        super(errMsg);
        mErrCode = errCode;
    }

    public String getErrCode() {
        return mErrCode;
    }
}
