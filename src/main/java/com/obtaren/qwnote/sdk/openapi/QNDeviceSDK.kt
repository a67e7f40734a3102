/*
 * A single facade object passes every call straight to one QwenNoteDeviceSDKImpl instance and
 * returns that instance's result unchanged, so every caller shares the same implementation state.
 * With @JvmStatic, Java code can call each method as a static method on QNDeviceSDK without going
 * through INSTANCE. Some results come back directly, such as the connection state, the
 * transcription submit status and the connected session. The rest arrive later through a
 * QNCallback whose type parameter sets the payload. Because init declares SecException through
 * @Throws, Java callers must catch or declare it.
 */
package com.obtaren.qwnote.sdk.openapi

import android.content.Context
import com.alibaba.wireless.security.open.SecException
import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSDKImpl

/**
 * Public entry for the qwnote-device SDK.
 *
 * 对外只暴露一个门面 [QNDeviceSDK]，所有调用都转交给内部实现。
 */
object QNDeviceSDK {

    /**
     * Created once when the object is first initialized and never reassigned, so state set up
     * through init, login or connectDevice lives in this one instance for the life of the object.
     */
    private val delegate: QwenNoteDeviceSDKImpl = QwenNoteDeviceSDKImpl()

    /** 初始化 SDK。 */
    @JvmStatic
    @Throws(SecException::class)
    fun init(context: Context, config: QNDeviceConfig) =
        delegate.init(context, config)

    /** 刷新访问地址和访问凭证。 */
    @JvmStatic
    fun refreshToken(accessUrl: String, accessToken: String) =
        delegate.refreshToken(accessUrl, accessToken)

    @JvmStatic
    fun isLogin(): Boolean = delegate.isLogin()

    /** 退出登录。 */
    @JvmStatic
    fun logout() = delegate.logout()

    /** 注册设备生命周期回调。 */
    @JvmStatic
    fun addListener(listener: QNDeviceListener) =
        delegate.addListener(listener)

    /** 移除设备生命周期回调。 */
    @JvmStatic
    fun removeListener(listener: QNDeviceListener) =
        delegate.removeListener(listener)

    /** 使用给定凭证登录。 */
    @JvmStatic
    fun login(credential: QNDeviceCredential) =
        delegate.login(credential)

    /** 开始扫描设备。 */
    @JvmStatic
    fun startDeviceScan(options: QNScanOptions) =
        delegate.startDeviceScan(options)

    /**
     * Takes no options, so unlike startDeviceScan it cannot narrow what it stops; the call is
     * forwarded as is.
     */
    @JvmStatic
    fun stopDeviceScan() = delegate.stopDeviceScan()

    /** 连接设备。 */
    @JvmStatic
    fun connectDevice(request: QNConnectRequest, callback: QNCallback<QNDeviceSession>) =
        delegate.connectDevice(request, callback)

    /** 断开当前设备连接。 */
    @JvmStatic
    fun disconnectDevice() = delegate.disconnectDevice()

    /** 读取当前连接状态。 */
    @JvmStatic
    fun getDeviceConnectionState(): QNConnectionState =
        delegate.getDeviceConnectionState()

    /**
     * Starts auto-connect; unlike connectDevice, it takes no request and no callback.
     */
    @JvmStatic
    fun startDeviceAutoConnect() = delegate.startDeviceAutoConnect()

    /**
     * Stops auto-connect; it has no callback to confirm when that takes effect.
     */
    @JvmStatic
    fun stopDeviceAutoConnect() = delegate.stopDeviceAutoConnect()

    /**
     * Reports a QNDeviceSession, the same payload type as connectDevice.
     */
    @JvmStatic
    fun bindDevice(request: QNBindRequest, callback: QNCallback<QNDeviceSession>) =
        delegate.bindDevice(request, callback)

    /**
     * Reports only Unit, so success is known only by the callback firing without an error.
     */
    @JvmStatic
    fun unbindDevice(request: QNUnbindRequest, callback: QNCallback<Unit>) =
        delegate.unbindDevice(request, callback)

    @JvmStatic
    fun getBoundDevices(callback: QNCallback<List<QNBoundDevice>>) =
        delegate.getBoundDevices(callback)

    /**
     * Here deviceId may be null, unlike exportLocalFile and deleteLocalFile; the null is passed to
     * the delegate unchanged.
     */
    @JvmStatic
    fun getLocalFiles(deviceId: String?, callback: QNCallback<List<QNLocalFile>>) =
        delegate.getLocalFiles(deviceId, callback)

    /**
     * Reports a non-null String, whereas QNDeviceSession.exportFile reports a nullable one.
     */
    @JvmStatic
    fun exportLocalFile(
        deviceId: String,
        fid: String,
        callback: QNCallback<String>,
    ) = delegate.exportLocalFile(deviceId, fid, callback)

    /**
     * Identifies the file by both deviceId and fid, like exportLocalFile.
     */
    @JvmStatic
    fun deleteLocalFile(deviceId: String, fid: String, callback: QNCallback<Unit>) =
        delegate.deleteLocalFile(deviceId, fid, callback)

    /**
     * Returns right away on the calling thread with no callback, unlike transcribeFile.
     */
    @JvmStatic
    fun getFileTranscriptionSubmitStatus(
        deviceId: String,
        fid: String,
    ): QNFileTranscriptionSubmitStatus = delegate.getFileTranscriptionSubmitStatus(deviceId, fid)

    /**
     * Reports only Unit; the submit state can then be read back with
     * getFileTranscriptionSubmitStatus.
     */
    @JvmStatic
    fun transcribeFile(deviceId: String, fid: String, callback: QNCallback<Unit>) =
        delegate.transcribeFile(deviceId, fid, callback)

    /**
     * The nullable return means callers must check for null before using the session.
     */
    @JvmStatic
    fun getConnectedSession(): QNDeviceSession? = delegate.getConnectedSession()
}
