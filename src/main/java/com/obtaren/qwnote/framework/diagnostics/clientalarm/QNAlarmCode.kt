/*
 * Names the known client alarm events, each paired with the numeric code and description that
 * QNAlarmManager.report(event) forwards unchanged. Every code here is positive and distinct, so
 * each entry passes report's validation.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

enum class QNAlarmCode(
    val code: Int,
    val desc: String,
) {
  FIRST_RECORDING_CONSENT_CONFIRMED(10000, "海外首次录音提示已确认"),
  SEND_PHONE_VERIFY_FAILED(10002, "手机验证码发送失败"),
  DEVICE_CONNECT_FAILED(10005, "设备连接失败"),
  LIST_MINUTES_FAILED(10007, "听记列表加载失败"),
  OPEN_MINUTES_DETAIL_FAILED(10009, "听记详情页打开失败"),
  OPEN_WEB_PAGE_FAILED(10010, "网页打开失败"),
  LIST_AUDIO_MEMOS_FAILED(10011, "语音备忘列表加载失败"),
  DEVICE_FILE_SYNC_FAILED(10012, "设备录音同步失败"),
  DEVICE_FILE_UPLOAD_FAILED(10013, "设备录音上传失败"),
  LOGIN_FAILED(10016, "登录失败"),
  DEVICE_BIND_FAILED(10017, "设备绑定失败"),
  GENERATE_MINUTES_FAILED(10018, "生成听记失败"),
  DEVICE_OTA_FAILED(10019, "设备固件升级失败"),
  CREATE_MINUTES_FAILED(10020, "创建听记失败"),
  TRANSLATION_FAILED(10021, "翻译失败"),

  /**
   * Lies outside the 10000-series event range but travels through exactly the same report and
   * delivery path as any real event.
   */
  MOCK_ALARM(90001, "开发模拟报警"),
}
