/*
 * Holds one minutes task record as a flat set of public boxed fields that the caller fills through
 * decode, one index and value at a time. Each case in the switch sets exactly the field whose
 * FieldIndex equals that case label, so an annotation number and its case label must always change
 * together. Any field whose index never arrives stays null, and a later call with the same index
 * replaces the earlier value. Nested values such as creator, playInfo or keywordsInfo arrive as
 * their own model objects; decode only casts them and stores the reference, with no copy and no
 * checks across fields.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import com.obtaren.qwnote.account.idl.MinutesUserInfoModel;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Fields are declared in name order while the switch runs in index order, so a field's case is
 * found by its FieldIndex number, not by its position in the class.
 */
public final class PortalTaskModel implements Decodable {

  /**
   * Boxed Boolean with three states: true, false, or null when index 101 never arrived.
   */
  @FieldIndex(101)
  public Boolean a1OrgData;

  // 警告语，如会议妙记风险提示的文案
  @FieldIndex(35)
  public String alertMessage;

  /**
   * Reading this in a plain if unboxes it, which throws NullPointerException when the value is
   * null; the same holds for every Boolean and numeric field here.
   */
  @FieldIndex(92)
  public Boolean allowReTranscribe;

  /**
   * Uses the same user model type as creator and the entries of the attendee and owner lists, so
   * one user may appear in several of these fields.
   */
  @FieldIndex(28)
  public MinutesUserInfoModel anchor;

  // asr model 版本
  @FieldIndex(64)
  public Integer asrModelVersion;

  // 参会人
  @FieldIndex(8)
  public List<MinutesUserInfoModel> attendee;

  @FieldIndex(72)
  public AudioVisualisationModel audioVisualisationModel;

  /**
   * Only the List type is checked when this is stored; a list holding other element types fails
   * only later, when an element is read as MinutesRecordModel.
   */
  @FieldIndex(16)
  public List<MinutesRecordModel> avList;

  // 文件 ID
  @FieldIndex(48)
  public String bizId;

  /**
   * bizType (index 47) and businessType (index 44) are separate fields, and decoding one never
   * sets the other.
   */
  @FieldIndex(47)
  public Integer bizType;

  // 下单order
  @FieldIndex(43)
  public String businessOrder;

  // 业务类型
  @FieldIndex(44)
  public Integer businessType;

  @FieldIndex(38)
  public Integer clientType;

  @FieldIndex(37)
  public String clientVersion;

  // 是否收藏
  @FieldIndex(83)
  public Boolean collected;

  // 封面图 url
  @FieldIndex(17)
  public String cover;

  // 封面图样式类型
  @FieldIndex(84)
  public Integer coverStyle;

  /**
   * coverStyleUrl (index 93) and coverStyleUrlModel (index 95) are filled independently, so either
   * can be set while the other stays null.
   */
  @FieldIndex(93)
  public String coverStyleUrl;

  @FieldIndex(95)
  public CoverStyleUrlModel coverStyleUrlModel;

  // 创建人
  @FieldIndex(7)
  public MinutesUserInfoModel creator;

  @FieldIndex(39)
  public String deviceId;

  // 联合文档分享链接
  @FieldIndex(33)
  public String did;

  // 关联文档
  @FieldIndex(20)
  public MinutesLinkModel docDetail;

  @FieldIndex(13)
  public String docId;

  /**
   * duration (index 24) and durationMicros (index 55) are stored as received; decode never derives
   * one from the other.
   */
  @FieldIndex(24)
  public Long duration;

  @FieldIndex(55)
  public Long durationMicros;

  // 隐身会议总开关
  @FieldIndex(98)
  public Boolean enableIncognitoTranscribe;

  @FieldIndex(73)
  public Boolean enableSelfModelSummary;

  // 结束时间
  @FieldIndex(12)
  public Long endTime;

  /**
   * Kept beside the numeric endTime under its own index 97; the two are not compared or converted
   * here.
   */
  @FieldIndex(97)
  public String endTimeISO;

  /**
   * Stored as a raw String; decode does no parsing of its content.
   */
  @FieldIndex(15)
  public String extendFields;

  // 反馈信息
  @FieldIndex(30)
  public MinutesFeedbackModel feedback;

  @FieldIndex(65)
  public Integer flashMinutesProtocolVersion;

  // 创建者信息
  @FieldIndex(41)
  public FlashUserInfo flashUserInfo;

  @FieldIndex(61)
  public String fullTextSummary;

  // 创建时间
  @FieldIndex(3)
  public Long gmtCreate;

  // 修改时间
  @FieldIndex(4)
  public Long gmtModified;

  @FieldIndex(105)
  public String hardwareEdition;

  @FieldIndex(86)
  public HardwareFileInfoModel hardwareFileInfoModel;

  // 任务id
  @FieldIndex(49)
  public Long id;

  @FieldIndex(58)
  public Integer intelligent;

  /**
   * Boxed flag like the others; null means index 100 never arrived, not false.
   */
  @FieldIndex(100)
  public Boolean invalidMinutes;

  @FieldIndex(77)
  public Boolean isHideApplyPermissionView;

  @FieldIndex(78)
  public Boolean isIncognitoMode;

  @FieldIndex(54)
  public Boolean isPersonalUser;

  @FieldIndex(51)
  public Boolean isPunished;

  /**
   * keywords (index 46) and the list inside keywordsInfo (index 45) arrive separately, and decode
   * copies neither into the other.
   */
  @FieldIndex(46)
  public List<String> keywords;

  @FieldIndex(45)
  public QueryKeywordResult keywordsInfo;

  // 更新时间
  @FieldIndex(23)
  public Long lastModified;

  // 最后一次查看记录：用户最后一次查看分享链接的时间
  @FieldIndex(91)
  public Long lastVisitTime;

  @FieldIndex(81)
  public LinkMinutesInfoModel linkMinutesInfo;

  /**
   * Like avList, only the outer List type is verified when this is stored.
   */
  @FieldIndex(19)
  public List<MinutesLinkModel> links;

  @FieldIndex(56)
  public Integer liveType;

  @FieldIndex(85)
  public MinutesLocationInfoModel locationInfo;

  // 妙记音频流
  @FieldIndex(34)
  public Integer mediaStatus;

  // 音视频类型 audio / video
  @FieldIndex(29)
  public String mediaType;

  /**
   * A separate count from index 57; it is not checked against the size of the attendee list.
   */
  @FieldIndex(57)
  public Integer meetingAttendeeCount;

  // 妙记转写内容
  @FieldIndex(14)
  public String minutes;

  // 关联文档
  @FieldIndex(31)
  public MinutesLinkModel mockDocDetail;

  // 是否需要展示ai回答气泡
  @FieldIndex(89)
  public Boolean needShowAiAnswerBubble;

  @FieldIndex(59)
  public Integer noLicense;

  // 主办方 ID
  @FieldIndex(10)
  public Long orgId;

  // 主办方名
  @FieldIndex(22)
  public String orgName;

  // 主办方成员
  @FieldIndex(9)
  public List<MinutesUserInfoModel> owner;

  /**
   * Stored as the QueryPlayInfo reference passed in, so changes made through that object show up
   * here too.
   */
  @FieldIndex(40)
  public QueryPlayInfo playInfo;

  @FieldIndex(62)
  public Long policyId;

  @FieldIndex(63)
  public String recommendSummaryKey;

  // 录音后端格式
  @FieldIndex(42)
  public String recordingAudioFormat;

  @FieldIndex(36)
  public Integer recordStatus;

  @FieldIndex(53)
  public Integer recordType;

  /**
   * refId (index 26) and refUid (index 27) are set independently and may disagree or be half
   * filled.
   */
  @FieldIndex(26)
  public Long refId;

  // 关联妙记 uuid
  @FieldIndex(27)
  public String refUid;

  @FieldIndex(50)
  public Integer remainDays;

  @FieldIndex(75)
  public String scene;

  @FieldIndex(69)
  public Integer sceneType;

  @FieldIndex(103)
  public Integer separateStatus;

  @FieldIndex(21)
  public String shareUrl;

  // 文件大小
  @FieldIndex(25)
  public Long size;

  @FieldIndex(74)
  public SourceInfoModel sourceInfoModel;

  // 开始时间
  @FieldIndex(11)
  public Long startTime;

  /**
   * Kept beside the numeric startTime under index 96 with no conversion between the two.
   */
  @FieldIndex(96)
  public String startTimeISO;

  @FieldIndex(5)
  public Integer status;

  // 摘要
  @FieldIndex(18)
  public String summary;

  @FieldIndex(99)
  public Boolean summaryContentValid;

  @FieldIndex(102)
  public String summaryDisplayText;

  @FieldIndex(66)
  public Integer summaryExtractStatus;

  //用于放置缓存的key
  @FieldIndex(60)
  public String summaryKey;

  // 任务标题
  @FieldIndex(6)
  public String title;

  //代表待办是否可见
  @FieldIndex(82)
  public Boolean todosVisible;

  // 分享 token
  @FieldIndex(32)
  public String token;

  @FieldIndex(52)
  public Integer transStatus;

  // 转写内容整理状态
  @FieldIndex(90)
  public Integer transcriptOrganizingStatus;

  // 是否有开启双语 bool
  @FieldIndex(88)
  public Boolean translateEnableBilingual;

  // 选择翻译的语言
  @FieldIndex(87)
  public String translateLanguage;

  // 妙记 UUID
  @FieldIndex(2)
  public String uuid;

  //访客信息
  @FieldIndex(94)
  public VisitSummaryModel visitSummary;

  // 任务ID
  @FieldIndex(1)
  public Long taskId;

  /**
   * hardwareEdition at index 105 is the largest index the switch handles; anything above it
   * reaches default.
   */
  @FieldIndex(104)
  public Boolean voicePrintRecognized;

  /**
   * Casts value to the type of the target field: a value of another runtime type throws
   * ClassCastException and leaves that field unchanged, while a null value passes the cast and
   * clears the field.
   */
  @Override
  public void decode(int index, Object value) {
    // Indexes 67, 68, 70, 71, 76, 79 and 80 have no case and fall to default like any unknown
    // index.
    switch (index) {
      case 1:
        // Index 1 feeds taskId, while index 49 feeds the separate id field; setting one never
        // touches the other.
        taskId = (Long) value;
        break;
      case 2:
        uuid = (String) value;
        break;
      case 3:
        gmtCreate = (Long) value;
        break;
      case 4:
        gmtModified = (Long) value;
        break;
      case 5:
        status = (Integer) value;
        break;
      case 6:
        title = (String) value;
        break;
      case 7:
        creator = (MinutesUserInfoModel) value;
        break;
      case 8:
        // Unchecked cast: element types are not verified here, so a wrong element shows up only
        // when the list is read.
        attendee = (List<MinutesUserInfoModel>) value;
        break;
      case 9:
        owner = (List<MinutesUserInfoModel>) value;
        break;
      case 10:
        orgId = (Long) value;
        break;
      case 11:
        startTime = (Long) value;
        break;
      case 12:
        endTime = (Long) value;
        break;
      case 13:
        docId = (String) value;
        break;
      case 14:
        minutes = (String) value;
        break;
      case 15:
        extendFields = (String) value;
        break;
      case 16:
        avList = (List<MinutesRecordModel>) value;
        break;
      case 17:
        cover = (String) value;
        break;
      case 18:
        summary = (String) value;
        break;
      case 19:
        links = (List<MinutesLinkModel>) value;
        break;
      case 20:
        docDetail = (MinutesLinkModel) value;
        break;
      case 21:
        shareUrl = (String) value;
        break;
      case 22:
        orgName = (String) value;
        break;
      case 23:
        lastModified = (Long) value;
        break;
      case 24:
        duration = (Long) value;
        break;
      case 25:
        size = (Long) value;
        break;
      case 26:
        refId = (Long) value;
        break;
      case 27:
        refUid = (String) value;
        break;
      case 28:
        anchor = (MinutesUserInfoModel) value;
        break;
      case 29:
        mediaType = (String) value;
        break;
      case 30:
        feedback = (MinutesFeedbackModel) value;
        break;
      case 31:
        // mockDocDetail (index 31) and docDetail (index 20) share a type but are different fields.
        mockDocDetail = (MinutesLinkModel) value;
        break;
      case 32:
        token = (String) value;
        break;
      case 33:
        did = (String) value;
        break;
      case 34:
        mediaStatus = (Integer) value;
        break;
      case 35:
        alertMessage = (String) value;
        break;
      case 36:
        recordStatus = (Integer) value;
        break;
      case 37:
        clientVersion = (String) value;
        break;
      case 38:
        clientType = (Integer) value;
        break;
      case 39:
        deviceId = (String) value;
        break;
      case 40:
        playInfo = (QueryPlayInfo) value;
        break;
      case 41:
        flashUserInfo = (FlashUserInfo) value;
        break;
      case 42:
        recordingAudioFormat = (String) value;
        break;
      case 43:
        businessOrder = (String) value;
        break;
      case 44:
        businessType = (Integer) value;
        break;
      case 45:
        keywordsInfo = (QueryKeywordResult) value;
        break;
      case 46:
        keywords = (List<String>) value;
        break;
      case 47:
        bizType = (Integer) value;
        break;
      case 48:
        bizId = (String) value;
        break;
      case 49:
        id = (Long) value;
        break;
      case 50:
        remainDays = (Integer) value;
        break;
      case 51:
        isPunished = (Boolean) value;
        break;
      case 52:
        transStatus = (Integer) value;
        break;
      case 53:
        recordType = (Integer) value;
        break;
      case 54:
        isPersonalUser = (Boolean) value;
        break;
      case 55:
        durationMicros = (Long) value;
        break;
      case 56:
        liveType = (Integer) value;
        break;
      case 57:
        meetingAttendeeCount = (Integer) value;
        break;
      case 58:
        intelligent = (Integer) value;
        break;
      case 59:
        noLicense = (Integer) value;
        break;
      case 60:
        summaryKey = (String) value;
        break;
      case 61:
        fullTextSummary = (String) value;
        break;
      case 62:
        policyId = (Long) value;
        break;
      case 63:
        recommendSummaryKey = (String) value;
        break;
      case 64:
        asrModelVersion = (Integer) value;
        break;
      case 65:
        flashMinutesProtocolVersion = (Integer) value;
        break;
      case 66:
        summaryExtractStatus = (Integer) value;
        break;
      case 69:
        sceneType = (Integer) value;
        break;
      case 72:
        audioVisualisationModel = (AudioVisualisationModel) value;
        break;
      case 73:
        enableSelfModelSummary = (Boolean) value;
        break;
      case 74:
        sourceInfoModel = (SourceInfoModel) value;
        break;
      case 75:
        scene = (String) value;
        break;
      case 77:
        isHideApplyPermissionView = (Boolean) value;
        break;
      case 78:
        isIncognitoMode = (Boolean) value;
        break;
      case 81:
        linkMinutesInfo = (LinkMinutesInfoModel) value;
        break;
      case 82:
        todosVisible = (Boolean) value;
        break;
      case 83:
        collected = (Boolean) value;
        break;
      case 84:
        coverStyle = (Integer) value;
        break;
      case 85:
        locationInfo = (MinutesLocationInfoModel) value;
        break;
      case 86:
        hardwareFileInfoModel = (HardwareFileInfoModel) value;
        break;
      case 87:
        translateLanguage = (String) value;
        break;
      case 88:
        translateEnableBilingual = (Boolean) value;
        break;
      case 89:
        needShowAiAnswerBubble = (Boolean) value;
        break;
      case 90:
        transcriptOrganizingStatus = (Integer) value;
        break;
      case 91:
        lastVisitTime = (Long) value;
        break;
      case 92:
        allowReTranscribe = (Boolean) value;
        break;
      case 93:
        coverStyleUrl = (String) value;
        break;
      case 94:
        visitSummary = (VisitSummaryModel) value;
        break;
      case 95:
        coverStyleUrlModel = (CoverStyleUrlModel) value;
        break;
      case 96:
        startTimeISO = (String) value;
        break;
      case 97:
        endTimeISO = (String) value;
        break;
      case 98:
        enableIncognitoTranscribe = (Boolean) value;
        break;
      case 99:
        summaryContentValid = (Boolean) value;
        break;
      case 100:
        invalidMinutes = (Boolean) value;
        break;
      case 101:
        a1OrgData = (Boolean) value;
        break;
      case 102:
        summaryDisplayText = (String) value;
        break;
      case 103:
        separateStatus = (Integer) value;
        break;
      case 104:
        voicePrintRecognized = (Boolean) value;
        break;
      case 105:
        hardwareEdition = (String) value;
        break;
      // Unknown indexes are ignored rather than rejected, so input carrying extra fields still
      // fills the known ones.
      default:
        break;
    }
  }
}
