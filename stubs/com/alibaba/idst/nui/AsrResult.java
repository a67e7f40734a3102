// Stand-in for the NUI speech SDK: a recognition result as the SDK hands it to its callback.
package com.alibaba.idst.nui;

public class AsrResult {
    public boolean finish;
    public int resultCode;
    public String asrResult;
    public String allResponse;
}
