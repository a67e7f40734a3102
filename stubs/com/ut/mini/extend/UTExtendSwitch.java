// Stand-in for the user-track SDK's switches.
package com.ut.mini.extend;

public class UTExtendSwitch {
    public static boolean bCloseUploadOnBackground;
    public static boolean bDetectIpv6 = true;
}
