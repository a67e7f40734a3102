/*
 * Full-flow timing by statistic id: begin, time steps with beginSub and endSub, then one commit
 * (success, failure, or failure caused by the user) or abort.
 */
package com.alibaba.doraemon.impl.statistics.unify.perpormance;

public interface Performance {
    String genStatisticId(String bizType);

    String genStatisticId(String bizType, String subType);

    void begin(String statisticId);

    void beginSub(String statisticId, String step);

    void endSub(String statisticId, String step);

    void endSub(String statisticId, String step, String stepErrorCode);

    void markExtra(String statisticId, String extra);

    void setDimenRes(String statisticId, int index, String value);

    void commitSuccess(String statisticId);

    void commitFailed(String statisticId, String errorCode);

    void commitFailed(String statisticId, String stepErrorCode, String errorCode);

    void commitUserFailed(String statisticId, String errorCode);

    void abort(String statisticId);
}
