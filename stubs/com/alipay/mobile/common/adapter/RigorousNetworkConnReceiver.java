// Stand-in for the mPaaS network-change receiver; only its work item `a` is used: a task the
// receiver hands to the serial pipeline. The receiver itself is not part of this build, so
// nothing here creates one.
package com.alipay.mobile.common.adapter;

public final class RigorousNetworkConnReceiver {
    public abstract static class a implements Runnable {
    }
}
