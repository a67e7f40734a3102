/*
 * Records file-flow statistics per metaId through the shared FullFlowStatisticsManager singleton,
 * with every lookup keyed by the pair of getBizType() and metaId. Every setter and lifecycle call
 * except the isStarted and getFileBizName reads first goes through checkStarted, which starts the
 * record under the file_flow_security module and point when none exists yet, so callers never have
 * to call start themselves. After that the call either goes to the manager's statistics object
 * (startStep, end, error, bindAlias) or writes a dimension straight onto its unify model. The
 * model slots used are channelType, dimenRes1 for fileBizName, dimenRes2 for apiName, dimenRes3
 * for spaceType and dimenRes4 for the copy flag.
 */
package com.alibaba.doraemon.impl.statistics.fileflowsecurity;

import com.alibaba.doraemon.impl.statistics.unify.FullFlowStatisticsManager;
import com.alibaba.doraemon.impl.statistics.unify.model.FullFlowUnifyStatisticsModel;

/**
 * 文件流监控类
 *
 * 由规定的module和point配置上报
 * 以metaId为唯一标识符
 *
 * getFullFlowUnifyStatisticsModel   获取全链路模型
 * start                             开始统计
 * startStep                         开始步骤
 * end                               结束计时
 * error                             收集错误信息
 * addFileBizName                    添加fileBizName
 * addChannelType                    添加channelType
 * addSpaceType                      添加spaceType
 * addIsCopy                         添加isCopy
 * addApiName                        添加apiName
 * bindAlias                         绑定Alias
 */
public abstract class FileFlowSecurityStatistics {
  private static final String MONITOR_MODULE = "file_flow_security"; //文件流模块
  private static final String MONITOR_PONIT = "file_flow_security";   //文件流type

  /**
   * Supplied by the subclass, and the first half of every lookup key, so subclasses returning
   * different types keep separate records even for the same metaId.
   */
  public abstract String getBizType();

  /**
   * 获取全链路模型
   */
  public FullFlowUnifyStatisticsModel getFullFlowUnifyStatisticsModel(String metaId) {
    // Lazily starts the record, so asking for the model of a fresh metaId returns a newly started
    // one rather than failing.
    checkStarted(metaId);
    return FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId).getFullFlowUnifyStatisticsModel();
  }


  /**
   * 判断是否已开始统计
   */
  public boolean isStarted(String metaId) {

    // A pure query that never starts a record, which is why checkStarted can use it as its gate.
    return FullFlowStatisticsManager.getInstance().isStarted(getBizType(), metaId);
  }

  /**
   * 开始计时
   */
  public void start(String metaId) {
    // The only place the module and point constants reach the manager; both lazy starts from
    // checkStarted and explicit calls end up here.
    FullFlowStatisticsManager.getInstance()
            .startWithMonitorModuleAndPoint(MONITOR_MODULE, MONITOR_PONIT, getBizType(), metaId);
  }

  /**
   * 开始步骤
   */
  public void startStep(String metaId, String stepName) {
    checkStarted(metaId);
    FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId).startStep(stepName);
  }

  /**
   * 结束计时
   */
  public void end(String metaId) {
    // Through checkStarted, ending a metaId that was never started first starts it and then ends
    // it at once.
    checkStarted(metaId);
    FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId).end();
  }

  /**
   * 记录错误
   */
  public void error(String metaId, String errorCode, String errorDetailMsg) {
    checkStarted(metaId);
    FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId).error(errorCode, errorDetailMsg);
  }

  /**
   * 绑定别名
   */
  public void bindAlias(String metaId, String alias) {
    checkStarted(metaId);
    FullFlowStatisticsManager.getInstance().bindAlias(getBizType(), metaId, alias);
  }


  /**
   * 设置 channelType
   */
  public void addChannelType(String metaId, ChannelType channelType) {
    // The null check runs before checkStarted, so a null enum neither starts a record nor touches
    // the model; the String overload has no such guard.
    if (channelType == null) {
      return;
    }
    checkStarted(metaId);
    FullFlowUnifyStatisticsModel statisticsModel = FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId)
            .getFullFlowUnifyStatisticsModel();
    if (statisticsModel != null) {
      // Stores the enum's getValue() text in the same field the String overload writes, so the two
      // overloads overwrite each other.
      statisticsModel.channelType = channelType.getValue();
    }
  }

  /**
   * 设置 channelType
   */
  public void addChannelType(String metaId, String channelType) {
    checkStarted(metaId);
    FullFlowUnifyStatisticsModel statisticsModel = FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId)
            .getFullFlowUnifyStatisticsModel();
    if (statisticsModel != null) {
      statisticsModel.channelType = channelType;
    }
  }

  /**
   * 设置 spaceType
   */
  public void addSpaceType(String metaId, String spaceType) {
    checkStarted(metaId);
    FullFlowUnifyStatisticsModel statisticsModel = FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId)
            .getFullFlowUnifyStatisticsModel();
    if (statisticsModel != null) {
      // spaceType is kept in the third reserved dimension slot.
      statisticsModel.dimenRes3 = spaceType;
    }
  }

  /**
   * 记录是否复制
   */
  public void addIsCopy(String metaId, boolean isCopy) {
    checkStarted(metaId);
    FullFlowUnifyStatisticsModel statisticsModel = FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId)
            .getFullFlowUnifyStatisticsModel();
    if (statisticsModel != null) {
      // The boolean is encoded as the text "1" for true and "0" for false.
      statisticsModel.dimenRes4 = isCopy ? "1" : "0";
    }

  }

  /**
   * 添加apiName
   */
  public void addApiName(String metaId, String apiName) {
    checkStarted(metaId);
    FullFlowUnifyStatisticsModel model = FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId)
            .getFullFlowUnifyStatisticsModel();
    if (model != null) {
      // apiName goes into the second reserved dimension slot.
      model.dimenRes2 = apiName;
    }
  }

  /**
   * 添加fileBizName
   */
  public void addFileBizName(String metaId, String fileBizName) {
    checkStarted(metaId);
    FullFlowUnifyStatisticsModel model = FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId)
            .getFullFlowUnifyStatisticsModel();
    if (model != null) {
      // fileBizName goes into the first reserved slot, the same one getFileBizName reads back.
      model.dimenRes1 = fileBizName;
    }
  }

  /**
   * 获取FileBizName
   */
  public String getFileBizName(String metaId) {
    // Unlike the setters, this read skips checkStarted, so looking up a name never starts a
    // record.
    FullFlowUnifyStatisticsModel model = FullFlowStatisticsManager.getInstance().getStatistics(getBizType(), metaId)
            .getFullFlowUnifyStatisticsModel();
    if (null != model) {
      return model.dimenRes1;
    } else {
      return null;
    }
  }




  /**
   * Makes an explicit start optional: the first call for a metaId starts it, and later calls find
   * it already started and skip start.
   */
  private void checkStarted(String metaId) {
    if (!isStarted(metaId)) {
      start(metaId);
    }
  }
}
