/*
 * Represents a page by the identity hash of a context it stands in for, rather than by being a
 * live screen itself. The constructor records the context's hashCode and, only while logging is
 * enabled, the context itself. toString reports all three fields for log output.
 */
package com.alibaba.ut.page;

import android.app.Activity;
import android.content.Context;

import log.LogConfig;

/**
 * 虚拟页面对象，以被代理上下文的hashCode作为标识
 */
public class VirtualPageObject extends Activity {

    /**
     * 是否为SPA（Single Page Application）
     */
    public final boolean isSpa;
    /**
     * 被代理上下文的hashCode
     */
    public int mDelegateActivityHashcode = -1;
    /**
     * 用于Log展示的上下文，仅在日志开启时保存
     */
    public Context mContext;

    /**
     * 构造方法
     *
     * @param isSPA true代表单页应用（SPA），false代表普通APP
     */
    public VirtualPageObject(boolean isSPA, Context context) {
        this.isSpa = isSPA;
        // This always replaces the -1 default, and a null context throws here.
        mDelegateActivityHashcode = context.hashCode();
        // With logging off, mContext stays null, so toString then prints mContext=null.
        if (LogConfig.isEnabled()) {
            mContext = context;
        }
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("VirtualPageObject{");
        sb.append("isSPA=").append(this.isSpa);
        sb.append(", mDelegateActivityHashcode=").append(this.mDelegateActivityHashcode);
        sb.append(", mContext=").append(this.mContext);
        sb.append('}');
        return sb.toString();
    }
}
