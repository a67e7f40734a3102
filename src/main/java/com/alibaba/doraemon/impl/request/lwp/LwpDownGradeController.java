/*
 * Decides whether an LWP error code is answered directly with a posted error, signalled by
 * returning true, instead of being left to the caller's own handling. Only the two codes in
 * sCodeSet are considered, and only while the general check switch is open. Each matching code is
 * reported as a statistic; then, if that code's own disable switch is open, an error shaped as an
 * HTTP 400 or 404 response is posted. In every other case, including any exception, the method
 * returns false.
 */
package com.alibaba.doraemon.impl.request.lwp;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LwpDownGradeController {
    private static String TAG = "LwpDownGradeController";
    private static final int LWP_CODE_400 = 1000400;
    private static final int LWP_CODE_404 = 1000404;
    /**
     * Held as strings because the code arrives as a String; the membership test runs before
     * parsing, so non-numeric codes never reach parseInt.
     */
    private static Set<String> sCodeSet = new HashSet<>();
    static {
        sCodeSet.add(String.valueOf(LWP_CODE_400));
        sCodeSet.add(String.valueOf(LWP_CODE_404));
    }

    private static void postError(InputStreamRequest request, ResponseDelivery delivery, int httpCode, String desc, int lwpCode) {
        // An empty description is replaced, for example httpCode 404 gives "errorDesc:404", so the
        // error body is never empty.
        if (TextUtils.isEmpty(desc)) {
            desc = "errorDesc:" + httpCode;
        }
        // Uses String.getBytes() with the platform default charset; the bytes are wrapped in a
        // pooled buffer that becomes the response body.
        PooledByteBuffer pooledByteBuffer = PoolFactory.getInstance().getPooledByteBufferFactory().newByteBuffer(desc.getBytes());
        NetworkResponse response = new NetworkResponse(httpCode, false, pooledByteBuffer, lwpCode, null);
        DoraemonLog.outLogError(TAG, "lwp need not grade down," + "post error, url:" + request.getUrl() + ", code:" + lwpCode + ", desc:" + desc);
        delivery.postError(request, new VolleyError(response));
    }

    public static boolean checkNeedNotDownGradeToHttp(InputStreamRequest request, ResponseDelivery responseDelivery, String code, String desc) {
        // A null request or delivery, or a code outside the set, returns false without tracking
        // anything.
        if (!isCheckNeedNotDownGrade() || null == request || null == responseDelivery || !sCodeSet.contains(code)) {
            return false;
        }
        try {
            // Tracked for every matching code even when neither disable switch is open, so the
            // statistic counts occurrences, not direct failures.
            trackLwpDownGrade(request, code, desc);
            int codeInt = Integer.parseInt(code);
            // Example: code "1000400" parses to LWP_CODE_400 and, with its switch open, posts an
            // error with HTTP code 400 and returns true.
            if (codeInt == LWP_CODE_400 && isDisableLwp400DownGrade()) {
                postError(request, responseDelivery, 400, desc, codeInt);
                return true;
            }
            if (codeInt == LWP_CODE_404 && isDisableLwp404DownGrade()) {
                postError(request, responseDelivery, 404, desc, codeInt);
                return true;
            }
        } catch (Exception e) {
            // An exception from tracking, parsing or posting is logged and the method falls
            // through to return false.
            DoraemonLog.outLogError(TAG, "checkNeedNotDownGradeToHttp error:" + Log.getStackTraceString(e));
        }
        return false;
    }

    private static boolean isCheckNeedNotDownGrade() {
        return DoraemonSwitch.isFeatureOpen("general", "lwp_check_down_grade_opt_android", Doraemon.getRunningMode() != 4);
    }

    private static boolean isDisableLwp400DownGrade() {
        return DoraemonSwitch.isFeatureOpen("general", "lwp_disable_400_down_grade_opt_android", Doraemon.getRunningMode() != 4);
    }

    private static boolean isDisableLwp404DownGrade() {
        return DoraemonSwitch.isFeatureOpen("general", "lwp_disable_404_down_grade_opt_android", Doraemon.getRunningMode() != 4);
    }

    private static void trackLwpDownGrade(InputStreamRequest request, String code, String desc) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("uri", request.getUrl());
        fields.put("code", code);
        // A blank description is sent as "blank" so the field always carries text.
        fields.put("desc", TextUtils.isEmpty(desc) ? "blank" : desc);
        DoraemonSwitch.safeStatistic("Doraemon", "lwpDownGrade", fields, new HashMap<String, String>());
    }
}
