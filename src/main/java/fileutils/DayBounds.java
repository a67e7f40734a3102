/*
 * The last millisecond of the local day that holds a time.
 */
package fileutils;

import com.alibaba.doraemon.performance.CalendarProxy;

import java.util.Calendar;

public final class DayBounds {
    public static long endOfDay(long timeMillis) {
        Calendar cal = CalendarProxy.getCalendar();
        cal.setTimeInMillis(timeMillis);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
    }
}
