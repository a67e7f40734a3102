/*
 * Maps the integer command codes of the device protocol to enum constants with Chinese
 * descriptions. A static SparseArray built from all the constants backs fromCmd, which returns
 * UNKNOWN for unlisted codes. getDescriptionByCmd builds on fromCmd to give text for any code.
 */
package com.obtaren.qwnote.quabezo;

import android.util.SparseArray;

/**
 * DTIOT 设备侧定义的 CMD 码。
 *
 * <p>未在本枚举中的 CMD 可通过 {@link #fromCmd(int)} 降级得到 {@link #UNKNOWN}。
 */
public enum DtIotQuabezoCmd {
    GET_WIFI_LIST(0x01, "获取WiFi列表"),
    CONNECT_WIFI(0x02, "连接WiFi"),
    GET_DEVICE_INFO(0x03, "获取设备信息"),
    RESET_DEVICE(0x04, "重置设备"),
    CONNECT_WIRE(0x05, "有线连接"),
    GET_ACTIVE_INFO(0x06, "获取激活信息"),
    ACTIVE_DEVICE(0x07, "激活设备"),
    GET_RANDOM(0x08, "获取随机数"),
    AUTH(0x09, "鉴权"),
    GET_WIFI_CONNECT_RESULT(0x0A, "获取WiFi连接结果"),
    GET_ADV_RESULT(0x0B, "获取广播结果"),
    UT_REPORT(0x0C, "UT上报"),
    MACHINE_DATA(0x80, "机器数据"),
    AUDIO_RECORD_OPT(0x100, "音频录制操作"),
    AUDIO_VOICEPRINT_OPT(0x101, "声纹操作"),
    AUDIO_REMARK_SEND(0x102, "音频备注发送"),
    /**
     * Declaration order is not numeric here (0x11A comes before 0x10F), but lookups go through
     * CMDS, so the order does not affect them.
     */
    SCHEDULE_RECORDING(0x11A, "定时录音"),
    GET_AUDIO_SESSION(0x10F, "获取音频会话"),

    // ── 文件同步 ───────────────────────────────────────────────────────
    GET_FILE_LIST(0x110, "获取文件列表"),
    FILE_SYNC(0x111, "文件同步"),
    FILE_SYNC_CANCEL(0x112, "取消文件同步"),
    FILE_DELETE(0x113, "删除文件"),
    FILE_HEADER_SEND(0x114, "发送文件头"),
    FILE_BLOCK_SEND(0x115, "发送文件块"),
    STREAM_HEADER_SEND(0x116, "发送流头"),
    STREAM_PACKET_SEND(0x117, "发送流数据包"),
    CHECK_FILE_UPDATE(0x118, "查询存储文件更新"),

    // ── 网络 AP ──────────────────────────────────────────────────────
    OPEN_AP(0x120, "打开AP热点"),
    CLOSE_AP(0x121, "关闭AP热点"),
    START_AP_WEBSVR(0x122, "启动AP Web服务"),
    GET_WEBSVR_INFO(0x123, "获取Web服务信息"),
    STOP_AP_WEBSVR(0x124, "停止AP Web服务"),

    // ── 系统公共 ──────────────────────────────────────────────────────
    GET_TRANS_INFO(0x130, "获取传输信息"),
    SYNC_TIME(0x131, "同步时间"),
    SYNC_DEV_STATUS(0x132, "同步设备状态"),
    CONNECT_DEVICE(0x133, "连接设备"),
    DISCONNECT_DEVICE(0x134, "断开设备"),
    QUERY_FW_VERSION(0x135, "查询固件版本"),
    SYS_CONTROL(0x136, "系统控制"),
    GRAY_SWITCH(0x137, "灰度开关"),
    VENDOR_SET(0x138, "厂商设置"),
    VENDOR_GET(0x139, "厂商获取"),
    SWITCH_MASTER(0x13A, "主副耳切换"),
    BATTERY_CONTROL(0x13B, "电池控制"),
    VENDOR_NOTIFY(0x13C, "厂商事件通知"),
    DEVICE_DUMP(0x13D, "设备信息Dump"),
    DEVICE_SETTING(0x13E, "设备设置"),

    // ── 通用文件 ─────────────────────────────────────────────────────
    RAW_FILE_PULL(0x14A, "通用文件拉取"),
    RAW_FILE_BLOCK(0x14B, "通用文件块"),
    RAW_FILE_CANCEL(0x14C, "取消通用文件拉取"),

    // ── USB ──────────────────────────────────────────────────────────
    USB_GET_DEVICE_INFO(0x190, "USB获取设备信息"),
    USB_REQUEST_AUTH(0x191, "USB请求鉴权"),
    USB_SET_WORKING_MODE(0x192, "USB设置工作模式"),
    USB_GET_RANDOM(0x193, "USB获取随机数"),

    /**
     * A sentinel with code -1. It is also stored in CMDS, so fromCmd(-1) returns UNKNOWN as an
     * ordinary lookup hit.
     */
    UNKNOWN(-1, "未知指令");

    public final int cmd;
    public final String description;

    /**
     * Keyed by cmd and filled once in the static block below, which runs after all constants
     * exist. If two constants shared a code, the later one in declaration order would replace the
     * earlier one.
     */
    public static final SparseArray<DtIotQuabezoCmd> CMDS = new SparseArray<>();

    static {
        for (DtIotQuabezoCmd command : values()) {
            CMDS.put(command.cmd, command);
        }
    }

    DtIotQuabezoCmd(int cmd, String description) {
        this.cmd = cmd;
        this.description = description;
    }

    /**
     * Never returns null: any code missing from CMDS, for example 0x7F, maps to UNKNOWN.
     */
    public static DtIotQuabezoCmd fromCmd(int value) {
        DtIotQuabezoCmd command = CMDS.get(value);
        return command != null ? command : UNKNOWN;
    }

    public static String getDescriptionByCmd(int cmd) {
        DtIotQuabezoCmd command = fromCmd(cmd);
        // Unknown codes get the raw value appended in decimal, so 0x999 gives "未知指令(2457)". A code
        // of -1 also lands here and shows as "未知指令(-1)" rather than the plain description.
        if (command == UNKNOWN) {
            return "未知指令(" + cmd + ")";
        }
        return command.getDescription();
    }

    public int getCmd() {
        return cmd;
    }

    public String getDescription() {
        return description;
    }
}
