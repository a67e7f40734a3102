/*
 * Works out which IP families the device can use, as bit flags: 1 for IPv4, 2 for IPv6 and 3 for
 * both. It asks the detection tool first. If that answer is not mapped and the network is
 * connected, it scans the interface addresses instead. It lowers dual to IPv4 on 2G or 3G, and
 * detectIpStack turns the flags into the native stack enum.
 */
package net.peldefen;

import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;

import com.dingtalk.aladdin.jni.LocalIPStackTypeOpen;
import com.selrovel.protocol.ipstack.IpStackDetectTool;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import netmonitor.NetworkType;

public final class IpStackDetector {
    public static int detectIpType() {
        int localIpStackTypeJava = IpStackDetectTool.detectLocalIpStackJava();
        int ipType = 0;
        // Any tool result other than 1, 3 or 4 leaves ipType at 0, and that value is what starts
        // the interface scan.
        switch (localIpStackTypeJava) {
            case 1:
                ipType = 1;
                break;
            case 3:
                ipType = 2;
                break;
            case 4:
                ipType = 3;
                break;
        }
        if (ipType == 0 && DeviceInfo.isNetworkConnected(null)) {  //判断网络是否连接
            try {
                // Any exception, such as one from a null interface enumeration, stops the scan but
                // keeps the flags already set.
                List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : ifaces) {
                    List<InetAddress> inets = Collections.list(nif.getInetAddresses());
                    for (InetAddress inet : inets) {
                        if (inet == null || inet.isLoopbackAddress()) {
                            continue;
                        }
                        if (inet instanceof Inet6Address) {
                            // IPv6 counts only for global addresses, so link-local, wildcard and
                            // site-local ones are skipped. IPv4 skips only link-local and wildcard
                            // addresses, so a private LAN address still sets bit 1.
                            if (!inet.isLinkLocalAddress() && !inet.isAnyLocalAddress() && !inet.isSiteLocalAddress()) {
                                LwpLog.logInfoFormatted("[getLocalIpType] ip is ipv6 , address = %s", inet.getHostAddress());
                                ipType |= 2;
                            }
                        } else if (!inet.isLinkLocalAddress() && !inet.isAnyLocalAddress()) {
                            LwpLog.logInfoFormatted("[getLocalIpType] ip is ipv4 , address = %s", inet.getHostAddress());
                            ipType |= 1;
                        }
                    }
                }
            } catch (Exception ex) {
                // keep the flags collected so far
            }
            LwpLog.logInfoFormatted("[getLocalIpType] type %d", ipType);
        }
        int result = ipType;
        // Example: a private IPv4 address plus a global IPv6 address scan to 1|2=3, which is
        // reported as 1 on a 2G or 3G network.
        if (ipType == 3) {
            NetworkType state = DeviceInfo.getNetworkState().state;
            if (state == NetworkType._2G || state == NetworkType._3G) {
                result = 1;
            }
        }
        LwpLog.logInfoFormatted("[getLocalIpType] ip stack %d, ip type %d", localIpStackTypeJava, result);
        return result;
    }

    public static LocalIPStackTypeOpen detectIpStack(){
        LocalIPStackTypeOpen resultStack;
        int ipType = detectIpType();
        // Zero or any other value falls to default, so every result except 2 or 3 picks the IPv4
        // stack.
        switch(ipType){
            case 2: {
                resultStack = LocalIPStackTypeOpen.KLOCALIPSTACKIPV6;
                break;
            }
            case 3: {
                resultStack = LocalIPStackTypeOpen.KLOCALIPSTACKDUAL;
                break;
            }
            default:{
                resultStack = LocalIPStackTypeOpen.KLOCALIPSTACKIPV4;
            }
        }
        return resultStack;
    }
}
