/*
 * Reports whether a reset was recorded within the last day, reading a preference of the form
 * count, colon, then a date as yyyy-MM-dd-HH. A positive count with a date after the same clock
 * time yesterday gives true. An older date gives false and deletes the preference. Any other
 * missing or bad part gives false.
 */
package net.jallevan;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;

import com.alibaba.doraemon.utils.PrefUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ResetTimeChecker {

    private static final String PREF_RESET_T_AND_D_SPLITTER = ":";
    private static final String PREF_KEY_RESET_T_AND_D = "gaea_sdk_reset_t_and_d";
    private static final String PREF_NAME = "multi_lwp";

    public static boolean isRecentlyReset() {
        if (TextUtils.isEmpty(PREF_KEY_RESET_T_AND_D)) {
            return false;
        }
        try {
            SharedPreferences sharedPreferences = PrefUtils.getSharedPreferences(PREF_NAME);
            String value = sharedPreferences.getString(PREF_KEY_RESET_T_AND_D, "");
            if (TextUtils.isEmpty(value)) {
                return false;
            }
            String[] infoS = value.split(PREF_RESET_T_AND_D_SPLITTER);
            // A value made only of separators, such as "::", splits to an empty array because
            // trailing empty parts are dropped.
            if (infoS.length < 1) {
                return false;
            }
            int times = 0;
            try {
                times = Integer.parseInt(infoS[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            String date;
            // A count of 0 or less, or no date part (for example "2" or "2:"), gives false.
            if (times >= 1 && infoS.length >= 2) {
                if (!TextUtils.isEmpty(date = infoS[1])) {
                    LwpLog.logWarn(StringUtils2.concatenate("Last reset date: ", date, "[", PREF_KEY_RESET_T_AND_D, "]"));
                    Date last = ResetTimeChecker.parseDate(date);
                    if (last != null) {
                        Calendar c = Calendar.getInstance();
                        c.add(Calendar.DAY_OF_MONTH, -1);
                        Date lastDay = c.getTime();
                        // The after check is strict and stamps keep only the hour: a stamp for
                        // hour 10 reads as 10:00, so at 10:30 the next day the cutoff is 10:30 on
                        // the stamp's day and the result is false.
                        boolean recently = last.after(lastDay);
                        if (!recently) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            if (editor != null) {
                                // Removing the stale entry makes later calls return false at the
                                // empty-value check without parsing.
                                editor.remove(PREF_KEY_RESET_T_AND_D).apply();
                            }
                        }
                        return recently;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("Get reset times exp: ", e);
        }
        return false;
    }

    private static Date parseDate(String dateS) {
        Date date = null;
        if (dateS != null && dateS.trim().length() != 0) {
            // A new formatter on each call means no SimpleDateFormat instance is shared between
            // threads; an unparsable date yields null, so the caller returns false and keeps the
            // entry.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
            try {
                date = format.parse(dateS.trim());
            } catch (ParseException e) {
                // considered to be a normal exp, ignore
            }
        }
        return date;
    }

}
