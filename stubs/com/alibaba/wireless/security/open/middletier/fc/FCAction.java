// Stand-in for the security guard SDK's flow-control verdicts: main actions and sub-action bits.
package com.alibaba.wireless.security.open.middletier.fc;

public final class FCAction {
    public enum FCMainAction {
        SUCCESS, RETRY, FAIL, CANCEL, TIMEOUT
    }

    public enum FCSubAction {
        WUA(1L), LOGIN(2L), FL(4L);

        private final long value;

        FCSubAction(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
