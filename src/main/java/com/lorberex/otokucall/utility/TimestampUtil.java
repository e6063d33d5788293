/*
 * Formats a history timestamp by how recent it is, using the device's default calendar and time
 * zone: time only for today, the yesterday string plus the time for yesterday, month and day
 * within the current year, and the full date otherwise.
 */
package com.lorberex.otokucall.utility;

import android.content.Context;
import android.text.format.DateFormat;

import com.lorberex.otokucall.R;

import java.util.Calendar;
import java.util.Date;

public class TimestampUtil {
    private static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        return now.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == target.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) == target.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.add rolls across month and year boundaries, so on January 1 the date compared
     * against is December 31 of the previous year.
     */
    private static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        return yesterday.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && yesterday.get(Calendar.MONTH) == target.get(Calendar.MONTH)
                && yesterday.get(Calendar.DAY_OF_MONTH) == target.get(Calendar.DAY_OF_MONTH);
    }

    private static boolean isSameYear(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        return now.get(Calendar.YEAR) == target.get(Calendar.YEAR);
    }

    private static CharSequence format(Date date, String format) {
        return DateFormat.format(format, date);
    }

    /**
     * Order matters, because isSameYear is also true for today and yesterday. In Android's
     * DateFormat "kk" is the hour of day from 1 to 24, so 00:30 is shown as "24:30"; a date later
     * in the current year also gets the MM/dd form.
     */
    public static CharSequence format(Context context, Date date) {
        if (isToday(date)) {
            return format(date, "kk:mm");
        } else if (isYesterday(date)) {
            return context.getString(R.string.history_date_yesterday) + " " + format(date, "kk:mm");
        } else if (isSameYear(date)) {
            return format(date, "MM/dd");
        }
        return format(date, "yyyy/MM/dd");
    }
}
