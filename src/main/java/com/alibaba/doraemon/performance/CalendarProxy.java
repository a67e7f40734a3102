/*
 * Returns Calendar.getInstance(): a new calendar in the default zone and locale.
 */
package com.alibaba.doraemon.performance;

import java.util.Calendar;

public class CalendarProxy {
    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }
}
