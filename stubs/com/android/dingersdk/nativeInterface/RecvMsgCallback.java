// Stand-in for the card's native SDK: the sink that the native layer reports messages, events and outgoing bytes to.
package com.android.dingersdk.nativeInterface;

public interface RecvMsgCallback {
    void StreamDataCallback(byte[] data, int size, String jsonStr);

    void OnSendData(int event, byte[] data, int size);

    void EventCallback(int event, String msg);

    void MsgCallback(int cmd, int status, String msg);

    void LogCallback(String msg);
}
