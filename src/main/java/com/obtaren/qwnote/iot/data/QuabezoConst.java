/*
 * Holds the module's shared constants: feature switch keys, device setting keys, event and action
 * names, status and task codes, error codes kept as strings, and record command words. Almost all
 * are compile-time constants that javac copies into the code using them, so reading one does not
 * initialise this class. The exception is QUABEZO_H5_URL_START_RECORD, whose value comes from a
 * gray check and is fixed when the class is first initialised.
 */
package com.obtaren.qwnote.iot.data;

import com.obtaren.qwnote.iot.util.QuabezoInnerGrayUtils;

public class QuabezoConst {
    /**
     * In the GRAY_CONFIG_KEY_ group the string value is the key itself; renaming a constant is
     * harmless, but editing its text changes the key every user of that constant passes along.
     */
    public static final String GRAY_CONFIG_KEY_FULL_BAND_SPEECH = "fullbandSpeech";
    public static final String GRAY_CONFIG_KEY_REALTIME_TRANSCRIPTION = "realtimeTranscription";
    public static final String GRAY_CONFIG_KEY_PERMISSION_SWITCH = "permissionSwitch";
    public static final String GRAY_CONFIG_KEY_MULTI_DEVICE_SWITCH = "multiDeviceSwitch";
    public static final String GRAY_CONFIG_KEY_IS_ENCRYPT = "isEncrypt";
    public static final String GRAY_CONFIG_KEY_RENAME_SPEAKER = "renameSpeaker";
    public static final String GRAY_CONFIG_KEY_DELETE_AUDIO_FILE = "deleteAudioFiles";
    public static final String GRAY_CONFIG_KEY_DEVICE_FILE_SYNC = "deviceFileSync";
    public static final String GRAY_CONFIG_KEY_DEVICE_FILE_DELETE = "deviceFileDelete";
    public static final String GRAY_CONFIG_KEY_CLOUD_FILE_DELETE = "cloudFileDelete";
    /**
     * The name is singular but the key text is "autoMinutes", plural, and the next key adds
     * "Limit" to it.
     */
    public static final String GRAY_CONFIG_KEY_AUTO_MINUTE = "autoMinutes";
    public static final String GRAY_CONFIG_KEY_AUTO_MINUTES_LIMIT = "autoMinutesLimit";
    public static final String GRAY_CONFIG_KEY_RECORD_VOICEPRINT = "recordVoiceprint";
    /**
     * The version key and the switch key below are two separate entries, and the same
     * version-plus-switch pairing appears again for voiceKeyCustomization.
     */
    public static final String GRAY_CONFIG_KEY_INCOGNITO_MODE_VERSION = "incognitoModeVersion";
    public static final String GRAY_CONFIG_KEY_INCOGNITO_MODE = "incognitoMode";
    public static final String GRAY_CONFIG_KEY_OVERSEA_SUPPORT_DISABLING_INCOGNITO = "overseaSupportDisablingIncognito";
    /**
     * Named for export, but the key text is "convertAudioFormat", so search by the value when
     * tracing where this switch is read.
     */
    public static final String GRAY_CONFIG_KEY_FILES_EXPORT = "convertAudioFormat";
    public static final String GRAY_CONFIG_KEY_FILES_MERGE = "fileMerge";
    public static final String GRAY_CONFIG_KEY_AUDIO_SOURCE_DEFAULT = "audioSourceDefault";
    public static final String GRAY_CONFIG_KEY_GEO_LOCATION = "geoLocation";
    public static final String GRAY_CONFIG_KEY_GEO_LOCATION_SETTING = "geoLocationSetting";
    public static final String GRAY_CONFIG_KEY_DOLBY_DEMO = "dolbyDemo";
    public static final String GRAY_CONFIG_KEY_AUTO_CHECK = "autoCheck";
    public static final String GRAY_CONFIG_KEY_OTA_WIFI = "otaWifiTransfer";
    public static final String GRAY_CONFIG_KEY_CAN_RENAME = "canRename";
    public static final String GRAY_CONFIG_KEY_BACK_END_OTA = "backEndOta";
    public static final String GRAY_CONFIG_KEY_BATCH_MINUTES_GENERATE = "batchMinutesGenerate";
    public static final String GRAY_CONFIG_KEY_SYNC_STATE_MANAGER = "syncStateManager";
    public static final String GRAY_CONFIG_KEY_NOTE_MARK = "noteMark";
    public static final String GRAY_CONFIG_KEY_WIFI_TRANSFER = "wifiTransfer";
    public static final String GRAY_CONFIG_KEY_FIX_BLE_DISCONNECT_PARAMS_LOST = "fixBleDisconnectParamsLost";
    public static final String GRAY_CONFIG_KEY_OTA_UI_V2 = "otaUIV2";
    public static final String GRAY_CONFIG_KEY_AUDIO_CLIP = "audioClip";
    public static final String GRAY_CONFIG_KEY_ASSISTANT_BUTTON_INFO = "assistantButtonInfo";
    public static final String GRAY_CONFIG_KEY_ENABLE_AUDIO_RATE = "enableAudioRate";
    /**
     * This key and VOICE_KEY_CUSTOMIZATION differ only by the "Version" suffix, so a typo between
     * them still compiles and quietly reads the wrong entry.
     */
    public static final String GRAY_CONFIG_KEY_VOICE_KEY_CUSTOMIZATION_VERSION = "voiceKeyCustomizationVersion";
    public static final String GRAY_CONFIG_KEY_VOICE_KEY_CUSTOMIZATION = "voiceKeyCustomization";
    public static final String GRAY_CONFIG_KEY_VOICE_KEY_ADD_WUKONG = "voiceKeyAddWukong";
    public static final String GRAY_CONFIG_KEY_VOICE_KEY_ADD_ME = "voiceKeyAddMe";
    public static final String GRAY_CONFIG_KEY_HISTORY_FILE_ADD_ACCOUNT_PARAM = "historyFileAddAccountParam";
    /**
     * A literal constant, so its query flags are copied into each caller at compile time, and
     * editing it needs those callers rebuilt.
     */
    public static final String QUABEZO_H5_URL_AI_AGENT = "https://n.dingtalk.com/dingding/a1-agent/agent-mobile/index.html?dd_full_screen=true&dd_nav_translucent=true&dd_darkmode=true&dd_progress=false&dt_editor=true";
    /**
     * Not a compile-time constant: enableA1OptDarkMode runs once during class initialisation and
     * the result stays fixed for the process, so a later gray change has no effect. Both branches
     * differ only by a dark-mode flag, and each keeps one %s for the device id, e.g. String.format
     * with "abc" ends the URL in deviceId=abc&autoStartRecording=true.
     */
    public static final String QUABEZO_H5_URL_START_RECORD = QuabezoInnerGrayUtils.enableA1OptDarkMode() ? "https://n.dingtalk.com/dingding/smart-hardware-ai-assistant/mobile-recording/index.html?dd_nav_translucent=true&dd_darkmode=true#/live-recording?deviceId=%s&autoStartRecording=true" : "https://n.dingtalk.com/dingding/smart-hardware-ai-assistant/mobile-recording/index.html?dd_nav_translucent=true#/live-recording?deviceId=%s&autoStartRecording=true";
    public static final String ACTIVITY_SCHEME_AUDIO_CLIP = "https://quabezo.dingtalk.com/audio_clip.html";
    public static final String INTENT_KEY_EXTRA = "intent_key_extra";
    public static final String INTENT_KEY_HAS_NEW_FILE = "intent_key_has_new_file";
    /**
     * The single %s takes the inner page URL; String.format inserts it as given, with no escaping
     * done here.
     */
    public static final String HALF_H5_FMT_URL = "https://applink.dingtalk.com/page/link?url=%s&target=panel";
    public static final String SCHEMA_URL_IM_TAB_FLASH_HOME = "dingtalk://dingtalkclient/action/switchtab?to_app=flashminutes";
    /**
     * A class name held as text, so nothing here fails to compile if that class is moved or
     * renamed.
     */
    public static final String IM_CHAT_CLASS_NAME = "com.alibaba.android.dingtalkim.activities.ChatMsgActivity";
    public static final String QUABEZO_CHANNEL = "channel_quabezo";
    public static final String QUABEZO_STREAM_ID = "dtiot.quabezo";
    public static final String QUABEZO_DEVICE_STREAM_ID = "lippi.device";
    /**
     * Device state words; DEVICE_STREAMING has the same text as A2DP_STATE_STREAMING, so a bare
     * "streaming" cannot tell which group it came from.
     */
    public static final String DEVICE_RECORDING = "recording";
    public static final String DEVICE_STREAMING = "streaming";
    public static final String DEVICE_IDLE = "idle";
    public static final String DEVICE_PAUSED = "paused";
    /**
     * Device setting keys are snake_case strings whose text can differ from the constant name,
     * e.g. TRIGGER_MINUTES is "auto_generate_minutes_duration" and OBTAIN_GEO_LOCATION is
     * "enable_record_location".
     */
    public static final String DEVICE_SETTING_ENABLE_RTC_TRANSLATE = "enable_rtc_translate";
    public static final String DEVICE_SETTING_ENABLE_VOICE_BUTTON_FUNCTION_MODE = "voice_button_function_mode";
    public static final String DEVICE_SETTING_ENABLE_INCOGNITO_MODE = "enable_incognito_mode";
    public static final String DEVICE_SETTING_STORAGE_TYPE = "storage_type";
    public static final String DEVICE_SETTING_OBTAIN_GEO_LOCATION = "enable_record_location";
    public static final String DEVICE_SETTING_SOURCE_LANGUAGE = "default_source_language";
    public static final String DEVICE_SETTING_SPEAKER_DIARIZATION = "default_speaker_diarization";
    public static final String DEVICE_SETTING_MINUTES_TEMPLATE = "default_minutes_template";
    public static final String DEVICE_SETTING_LLM = "default_llm";
    public static final String DEVICE_SETTING_AUTO_GENERATE_MINUTES = "auto_generate_minutes";
    public static final String DEVICE_SETTING_TRIGGER_MINUTES = "auto_generate_minutes_duration";
    public static final String DEVICE_SETTING_AUTO_REALTIME_ASR = "auto_realtime_asr";
    /**
     * Shares the prefix of DEVICE_SETTING_TRIGGER_MINUTES and adds "_limit", so the two keys stay
     * distinct only by that suffix.
     */
    public static final String DEVICE_SETTING_GENERATE_MINUTES_LIMIT = "auto_generate_minutes_duration_limit";
    public static final String DEVICE_REC_STREAMING = "rec_streaming";
    public static final String A2DP_STATE_CONNECTED = "connected";
    public static final String A2DP_STATE_STREAMING = "streaming";
    public static final String A2DP_STATE_DISCONNECTED = "disconnected";
    public static final String HOST_APPLINK_DINGTALK_COM = "applink.dingtalk.com";
    /**
     * Event names often differ from their constants, e.g. EVENT_BLE_STATUS_CHANGE is
     * "ble_and_device_status_change", EVENT_ASR_CHANGE is "asr_result" and
     * EVENT_FILE_UPLOAD_PROGRESS is "file_upload_process".
     */
    public static final String EVENT_DEVICE_LIST_CHANGE = "device_list_update";
    public static final String EVENT_INFO_UPDATE = "info_update";
    public static final String EVENT_NOTE_UPDATE = "note_update";
    public static final String EVENT_STATUS_CHANGE = "device_status_change";
    public static final String EVENT_BLE_STATUS_CHANGE = "ble_and_device_status_change";
    public static final String EVENT_BLE_STATUS = "ble_status";
    public static final String EVENT_BLE_DISCONNECT_REASON = "ble_disconnect_reason";
    public static final String EVENT_BLE_CONNECT_REASON = "ble_connect_reason";
    public static final String EVENT_A2DP_STATE_CHANGE = "a2dp_state_change";
    public static final String EVENT_VENDOR_NOTIFY = "vendor_notify";
    public static final String EVENT_AUDIO_EVENT = "audio_event";
    public static final String EVENT_ASR_CHANGE = "asr_result";
    public static final String EVENT_DOA_CHANGE = "doa_result";
    public static final String EVENT_DEVICE_STATUS = "device_status";
    public static final String EVENT_OTA_CHANGE = "ota_result";
    public static final String EVENT_OTA_RESULT_V2 = "ota_result_v2";
    public static final String EVENT_FILE_LIST_CHANGE = "file_list_update";
    public static final String EVENT_FILE_UPLOAD_PROGRESS = "file_upload_process";
    public static final String EVENT_MINUTES_UPDATE = "minutes_update";
    public static final String EVENT_MINUTES_INFO_CHANGE = "minutes_info_update";
    public static final String EVENT_CONVERT_INFO_UPDATE = "convert_info_update";
    public static final String EVENT_MERGE_INFO_UPDATE = "merge_info_update";
    /**
     * Sits among the events but uses the ACTION_ prefix; its text is "audio_clip_result".
     */
    public static final String ACTION_CLIP_RESULT = "audio_clip_result";
    public static final String EVENT_AUDIO_MEMO_LIST = "audio_memo_list_update";
    /**
     * Attribute keys for a file record; TEMPLATE_ID alone carries a dotted "openapi." prefix,
     * which is part of the key.
     */
    public static final String FILE_DTO_ATTRIBUTES_LOCATION = "location";
    public static final String FILE_DTO_ATTRIBUTES_NAME_UPDATED = "nameUpdated";
    public static final String FILE_DTO_ATTRIBUTES_TEMPLATE_ID = "openapi.minutesTemplateId";
    public static final String FILE_DTO_ATTRIBUTES_IS_SMART_CLIPPED = "isSmartClipped";
    public static final String FILE_DTO_ATTRIBUTES_IS_CLIPPED_FILE = "isClippedFile";
    /**
     * Task states are not contiguous (0, 2, 3, 5), with no constant here for 1 or 4, so code
     * should compare against these names rather than ranges.
     */
    public static final int TASK_PAUSE = 5;
    public static final int TASK_FINISH = 2;
    public static final int TASK_RUNNING = 0;
    public static final int TASK_FAILED = 3;
    /**
     * Task types reuse the same numbers as other groups, e.g. TASK_TYPE_RECORD and TASK_RUNNING
     * are both 0, so an int alone cannot show which group it belongs to.
     */
    public static final int TASK_TYPE_RECORD = 0;
    public static final int TASK_TYPE_UPGRADE = 4;
    /**
     * Minute codes are not ordered by progress: GENERATING is 4 and FILE_UPLOAD is 5, both above
     * DONE at 2, so a test like code >= MINUTE_DONE does not mean finished. UNDEFINED (-1) stays
     * apart from NONE (0).
     */
    public static final int MINUTE_GENERATING = 4;
    public static final int MINUTE_FILE_UPLOAD = 5;
    public static final int MINUTE_UNDEFINED = -1;
    public static final int MINUTE_NONE = 0;
    public static final int MINUTE_DONE = 2;
    public static final int MINUTE_ERROR = 3;
    public static final int CONVERT_OR_MERGE_UPDATE_PROCESSING = 1;
    /**
     * ERROR is 0, so an int field that was never set reads as an error, not as processing.
     */
    public static final int CONVERT_OR_MERGE_UPDATE_ERROR = 0;
    public static final int CONVERT_OR_MERGE_UPDATE_DONE = 2;
    /**
     * Here connected is 0, while DEVICE_STATUS_CONNECTED is 2 and
     * DEVICE_CONNECTION_STATUS_CONNECTED is 4, so these status groups must never be swapped.
     */
    public static final int BLE_CONNECTED = 0;
    public static final int BLE_CONNECTING = 1;
    /**
     * Error codes are strings, so they must be compared with equals, e.g. "1102".equals(code), and
     * an int 1102 never matches. By leading digits they fall into 100x Bluetooth and binding, 110x
     * connection and device state, and 120x server and file.
     */
    public static final String ErrorCodeParams = "2";
    public static final String ErrorCodeUnknown = "3";
    public static final String ErrorCodeJsapiRepeatCall = "13";
    public static final String ErrorCodeBleNotOpen = "1001";
    public static final String ErrorCodeBleNotAuth = "1002";
    public static final String ErrorCodeBleNotSupport = "1003";
    public static final String ErrorCodeBleNotFound = "1004";
    public static final String ErrorCodeDeviceUnbind = "1005";
    public static final String ErrorCodeDeviceNotConnect = "1101";
    public static final String ErrorCodeTimeout = "1102";
    public static final String ErrorCodeOtaUpgrading = "1103";
    public static final String ErrorCodeIotWiFiNotConnect = "1104";
    public static final String ErrorCodeServer = "1201";
    public static final String ErrorCodeFileNotExist = "1202";
    public static final String ErrorCodeFileUploadFail = "1203";
    public static final String ErrorCodeFileNotSynced = "1204";
    public static final String ErrorCodeAudioRecording = "1205";
    /**
     * OTA transport types as lower-case words.
     */
    public static final String OTA_TYPE_BLE = "ble";
    public static final String OTA_TYPE_WIFI = "wifi";
    /**
     * Connection states run 0 to 4 without gaps, and INIT is 0, the default for an int.
     */
    public static final int DEVICE_CONNECTION_STATUS_INIT = 0;
    public static final int DEVICE_CONNECTION_STATUS_DELETED = 1;
    public static final int DEVICE_CONNECTION_STATUS_OFFLINE = 2;
    public static final int DEVICE_CONNECTION_STATUS_DISABLED = 3;
    public static final int DEVICE_CONNECTION_STATUS_CONNECTED = 4;
    /**
     * Shares its value 4 with DEVICE_CONNECTION_STATUS_CONNECTED, so keep the two groups apart
     * when reading a raw number.
     */
    public static final int BIND_STATUS_WAIT_UNBIND = 4;
    /**
     * The sync type numbers must stay distinct from each other; the two device types differ only
     * by one.
     */
    public static final int SYNC_OBJ_TYPE = 770000;
    public static final int SYNC_DEVICE_CONNECTION_TYPE = 960000;
    public static final int SYNC_DEVICE_UNBIND_TYPE = 960001;
    public static final int DEV_SER_ID_A1_PRO = 1415;
    /**
     * NONE (0) is kept apart from DISCONNECTED (1), so a device with no status yet is not counted
     * as disconnected.
     */
    public static final int DEVICE_STATUS_NONE = 0;
    public static final int DEVICE_STATUS_DISCONNECTED = 1;
    public static final int DEVICE_STATUS_CONNECTED = 2;
    public static final String SCENE_VOICE_BUTTON = "voice_button";
    /**
     * Voice-key button modes are the strings "1" to "5", not ints, so a numeric mode must be
     * converted to text before it is compared.
     */
    public static final String DEVICE_VOICE_KEY_BUTTON_MODE_VOICE_MEMO = "1";
    public static final String DEVICE_VOICE_KEY_BUTTON_MODE_RECORD_CTRL = "2";
    public static final String DEVICE_VOICE_KEY_BUTTON_MODE_DINGTALK_ONE = "3";
    public static final String DEVICE_VOICE_KEY_BUTTON_MODE_SEND_TO_ME = "4";
    public static final String DEVICE_VOICE_KEY_BUTTON_MODE_SEND_TO_WUKONG = "5";
    /**
     * Record command words; hold and unhold are separate commands from pause and resume.
     */
    public static final String START_RECORD = "start";
    public static final String PAUSE_RECORD = "pause";
    public static final String RESUME_RECORD = "resume";
    public static final String STOP_RECORD = "stop";
    public static final String HOLD_RECORD = "hold";
    public static final String UNHOLD_RECORD = "unhold";
    public static final int QUABEZO_DEV_TYPE = 13;
    /**
     * Disconnect reasons are plain words; the one connect reason below marks a reconnect after a
     * successful upgrade.
     */
    public static final String DISCONNECT_REASON_INSTALLATION = "installation";
    public static final String DISCONNECT_REASON_BONDED = "bonded";
    public static final String DISCONNECT_REASON_LOCATION_CLOSED = "location_closed";
    public static final String CONNECT_REASON_UPGRADE_SUCCESSFUL = "upgrade_successful";

    /**
     * Every member is static, so an instance made with this public constructor holds no state.
     */
    public QuabezoConst() {
    }
}
