/* Stand-in for the platform agent's device checks: this is no Honor Magic UI device. */
package com.alibaba.dingtalk.platformagent;

public final class AgentUtils {
    public static boolean isHonorMagicValid() {
        return false;
    }
}
