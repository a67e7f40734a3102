/*
 * Times one flow of up to 24 steps (ARGS) and reports it as a single record: the flow starts
 * with startStatistics, steps end as a success or a failure (or carry custom values), and the flow
 * ends with commitSuccess or commitFailed at the failing step.
 */
package com.alibaba.doraemon.statistics.unify;

public interface UnityFlow {

    /** The step slots; arg is the key a step is kept under. */
    enum ARGS {
        ARG_1("1"),
        ARG_2("2"),
        ARG_3("3"),
        ARG_4("4"),
        ARG_5("5"),
        ARG_6("6"),
        ARG_7("7"),
        ARG_8("8"),
        ARG_9("9"),
        ARG_10("10"),
        ARG_11("11"),
        ARG_12("12"),
        ARG_13("13"),
        ARG_14("14"),
        ARG_15("15"),
        ARG_16("16"),
        ARG_17("17"),
        ARG_18("18"),
        ARG_19("19"),
        ARG_20("20"),
        ARG_21("21"),
        ARG_22("22"),
        ARG_23("23"),
        ARG_24("24");

        public final String arg;

        ARGS(String arg) {
            this.arg = arg;
        }
    }

    void startStatistics(String bizType, int version);

    void startSubFlow(ARGS step);

    void endSubFlowSuccess(ARGS step);

    void endSubFlowSuccess(ARGS step, long cost);

    void endSubFlowFail(ARGS step);

    void endSubFlowFail(ARGS step, long cost);

    void setCustomDimension(ARGS step, String dimension);

    void setCustomMeasure(ARGS step, double measure);

    void setSubType(String subType);

    void setVipFlag(String vipFlag);

    void setBackground(String background);

    void setNetworkChange(String networkChange);

    void setTotalSize(long totalSize);

    void setTransferSize(long transferSize);

    void commitSuccess();

    void commitSuccess(long cost);

    void commitFailed(ARGS step, String errorCode, String statusCode);

    void commitFailed(ARGS step, String errorCode, String statusCode, long cost);
}
