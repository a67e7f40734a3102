/*
 * Mutable holder for one user's identity, device data and token pair, plus a copy-prevention flag;
 * clear resets every field, and copyFrom overwrites every field from another instance.
 */
package app.sync;

import com.alibaba.doraemon.ChannelTypeUtils;

public final class AuthInfo
{
    public long openId;
    public String deviceData;
    public String aToken;
    public String rToken;
    public boolean copyPrevented;

    public AuthInfo()
    {
        this.copyPrevented = false;
    }

    public void clear()
    {
        this.openId = 0L;
        this.deviceData = null;
        this.aToken = null;
        this.rToken = null;
        this.copyPrevented = false;
        ChannelTypeUtils.isGlobal();
    }

    public void copyFrom(AuthInfo other)
    {
        // A null source leaves this instance unchanged.
        if (other == null)
        {
            return;
        }

        this.openId = other.openId;
        this.deviceData = other.deviceData;
        this.aToken = other.aToken;
        this.rToken = other.rToken;
        this.copyPrevented = other.copyPrevented;
        ChannelTypeUtils.isGlobal();
    }
}
