/*
 * Tracks one multi-step flow for a business type and unique key, recording each step in a
 * FullFlowUnifyStatisticsModel and committing a success or failure record through the
 * UnifyStatistics taken from the STATISTICS artifact. A timeout runnable is posted through
 * FullFlowStatisticsManager at construction and posted again on every new step or setTimeout; if
 * it fires, it reports the timeout code, which is logged but never committed. end and error always
 * finish with reset, which clears the model and asks the manager to reset this bizType and unique
 * pair. The network-change and background flags are sticky: once set they stay set for the task's
 * life.
 */
package com.alibaba.doraemon.impl.statistics.unify.task;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.statistics.unify.FullFlowStatisticsManager;
import com.alibaba.doraemon.impl.statistics.unify.StepNames;
import com.alibaba.doraemon.impl.statistics.unify.model.FullFlowUnifyStatisticsModel;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.statistics.unify.UnifyStatistics;
import com.alibaba.doraemon.utils.Preconditions;

public class FullFlowTaskImpl implements FullFlowTask {

    private static final String TAG = "FullFlowTaskImpl";

    /**
     * error() with this code skips commitFailed, so a timed-out flow is discarded rather than
     * reported.
     */
    private static final String ERROR_CODE_TIMEOUT = "90000";

    /**
     * 打点
     */
    private UnifyStatistics mFullFlowUnifyStatistics;

    /**
     * sub flow name
     */
    private String mCurrentStepName;

    /**
     * 唯一标识key
     */
    private final String mUnique;

    /**
     * 业务类型
     */
    private final String mBizType;

    /**
     * 埋点实体
     */
    private FullFlowUnifyStatisticsModel mFullFlowUnifyStatisticsModel = new FullFlowUnifyStatisticsModel();

    /**
     * 网络切换过
     */
    private boolean mHasNetChanged;

    /**
     * 第一次网络状态
     */
    private final int mFirstNetType;

    /**
     * 后台过
     */
    private boolean mHasBeenBackground;

    /**
     * 超时时间
     */
    private long mTimeout = 5 * 60 * 1000;

    /**
     * 超时任务
     */
    private Runnable mTimeOutRunnable;

    /**
     * sceneType and subSceneType are only used to pick the statistics channel; networkType is kept
     * as the baseline for later network-change checks.
     */
    public FullFlowTaskImpl(String sceneType, String subSceneType, String bizType, String unique, int networkType) {
        Preconditions.checkArgument(!TextUtils.isEmpty(bizType) && !TextUtils.isEmpty(unique), "bizType, subType or path is empty");

        mBizType = bizType;
        mUnique = unique;

        mFirstNetType = networkType;

        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        mFullFlowUnifyStatistics = statistics.getFullFlowUnifyStatistics(sceneType, subSceneType);

        mFullFlowUnifyStatisticsModel.bizType = bizType;

        String version = DoraemonSwitch.fullFlowDefaultVersion(bizType);
        // A null or empty switch value falls back to "1.0".
        version = TextUtils.isEmpty(version) ? "1.0" : version;
        mFullFlowUnifyStatisticsModel.startStatistics(bizType, version);
        mFullFlowUnifyStatisticsModel.attachUniqueKey(unique);

        // The timer starts here with the default 5 * 60 * 1000 = 300000 ms, so a task that never
        // starts a step still times out.
        initTimeOutTask();
    }

    @Override
    public void setTimeout(long timeout) {
        // The window restarts from this call, not from construction: setTimeout(10000) two minutes
        // in fires about 10 s later.
        mTimeout = timeout;
        updateTimeoutTask();
    }

    @Override
    public void startStep(String stepName) {
        // Repeating the current step name only refreshes its time and returns early, without
        // restarting the timer; a different name closes the open step with "Y" before the new one
        // opens.
        if (!TextUtils.isEmpty(mCurrentStepName)) {
            if (mCurrentStepName.equals(stepName)) {
                mFullFlowUnifyStatisticsModel.updateSubFlowCurTime(mCurrentStepName);
                return;
            } else {
                mFullFlowUnifyStatisticsModel.endSubFlow(mCurrentStepName, "Y");
            }

        }

        mFullFlowUnifyStatisticsModel.startSubFlow(stepName);
        mCurrentStepName = stepName;

        // Both flags are refreshed on every new step, so the model shows whether a change had
        // happened by the time each step began.
        checkNetwork();
        checkBackground();

        // Each new step restarts the full timeout window, so mTimeout bounds the gap between
        // steps, not the whole flow.
        updateTimeoutTask();
    }

    @Override
    public void end() {
        // Commit must come before reset, because reset clears the model the success record is
        // built from.
        commitSuccess();
        reset();
    }

    @Override
    public void error(StepNames.CustomError customError) {
        if (customError == null) {
            return;
        }
        error(customError.getErrorCode(), null);
    }

    @Override
    public void error(String errorCode, String errorMsg) {
        // A timeout is only logged, and only when the running mode is 1 and WARN logging is
        // enabled for TAG.
        if (ERROR_CODE_TIMEOUT.equals(errorCode)) {
            if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode() && Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, DDStringBuilderProxy.getDDStringBuilder().append("unique = ").append(mUnique)
                        .append(", timeOut").toString());
            }
        } else {
            commitFailed(errorCode, errorMsg);
        }
        // Every error ends the task, including the timeout case.
        reset();

    }

    @Override
    public FullFlowUnifyStatisticsModel getFullFlowUnifyStatisticsModel() {
        return mFullFlowUnifyStatisticsModel;
    }

    @Override
    public void reset() {
        mFullFlowUnifyStatisticsModel.clear();
        // The manager is told which flow ended by the same bizType and unique pair given to the
        // constructor.
        FullFlowStatisticsManager.getInstance().reset(mBizType, mUnique);
    }

    @Override
    public void setStartTime(long startTime) {
        mFullFlowUnifyStatisticsModel.attachStartTime(startTime);
    }

    private void checkNetwork() {
        if (!mHasNetChanged) {
            // Compared against the type passed to the constructor; e.g. a first type of 1 and a
            // current type of 2 sets the flag, and it never returns to false.
            mHasNetChanged = (mFirstNetType != getNetworkType());
        }

        mFullFlowUnifyStatisticsModel.networkChange = mHasNetChanged ? "1" : "0";

    }

    private void checkBackground() {
        if (!mHasBeenBackground) {
            LifecycleMonitor lifecycleMonitor = (LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE");
            if (lifecycleMonitor != null) {
                // A missing lifecycle monitor leaves the flag unchanged, so it reads "0" unless an
                // earlier check saw the background.
                mHasBeenBackground = lifecycleMonitor.isBackground();
            }
        }

        mFullFlowUnifyStatisticsModel.background = mHasBeenBackground ? "1" : "0";
    }

    private void commitFailed(String errorCode, String errorMsg) {
        // The timer is stopped and the flags refreshed first, so the record shows the state at the
        // moment of failure.
        doHandleLastState();

        if (mFullFlowUnifyStatistics != null) {
            // The step name is null if no step was ever started.
            mFullFlowUnifyStatistics.commit(mFullFlowUnifyStatisticsModel.generalFailedModel(mCurrentStepName, errorCode, errorMsg));
        }
    }

    private void commitSuccess() {
        // The open step is closed with "Y" so it shows in the success record.
        if (!TextUtils.isEmpty(mCurrentStepName)) {
            mFullFlowUnifyStatisticsModel.endSubFlow(mCurrentStepName, "Y");
        }

        doHandleLastState();

        if (mFullFlowUnifyStatistics != null) {
            mFullFlowUnifyStatistics.commit(mFullFlowUnifyStatisticsModel.generalSuccessModel());
        }
    }

    private int getNetworkType() {
        return FullFlowStatisticsManager.getInstance().getNetworkType();
    }

    private void initTimeOutTask() {
        mTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                // The field is cleared before reporting, so a later removeTimeoutTask does not try
                // to cancel a runnable that has already run.
                mTimeOutRunnable = null;
                error(ERROR_CODE_TIMEOUT, null);
            }
        };
        // The delay in ms is read from mTimeout when the runnable is posted, so later changes to
        // mTimeout need updateTimeoutTask to apply.
        FullFlowStatisticsManager.getInstance().postRunnable(mTimeOutRunnable, mTimeout);
    }

    private void updateTimeoutTask() {
        // Removing first keeps at most one timeout pending for this task.
        removeTimeoutTask();
        initTimeOutTask();
    }

    private void removeTimeoutTask() {
        if (null == mTimeOutRunnable) {
            return;
        }

        FullFlowStatisticsManager.getInstance().removeCallback(mTimeOutRunnable);
        mTimeOutRunnable = null;
    }

    private void doHandleLastState() {
        // The timer is stopped before the final checks, so it cannot fire while the commit is
        // being built.
        removeTimeoutTask();
        checkNetwork();
        checkBackground();
    }
}
