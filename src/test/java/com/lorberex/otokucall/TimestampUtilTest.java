/*
 * Checks that TimestampUtil.format picks a longer form the further a date lies from today: the
 * time alone, then "Yesterday" with the time, then month and day, then year, month and day. The
 * expected dates are built with SimpleDateFormat under Locale.ROOT.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lorberex.otokucall.utility.TimestampUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimestampUtilTest {

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(date);
    }

    @Test
    public void formatsByHowLongAgo() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar calendar = Calendar.getInstance();
        // Only the time of day is changed, so the date is still today and the result is the bare
        // time.
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 5);
        assertEquals("13:05", TimestampUtil.format(context, calendar.getTime()).toString());

        // One day back gives "Yesterday" with the same time.
        calendar.add(Calendar.DATE, -1);
        assertEquals("Yesterday 13:05", TimestampUtil.format(context, calendar.getTime()).toString());

        // Two days away within this year: back, or forward early in January.
        calendar.add(Calendar.DATE, Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 2 ? -1 : 3);
        Date thisYear = calendar.getTime();
        assertEquals(format("MM/dd", thisYear), TimestampUtil.format(context, thisYear).toString());

        // A year back moves the date out of this year, so the year is added.
        calendar.add(Calendar.YEAR, -1);
        Date lastYear = calendar.getTime();
        assertEquals(format("yyyy/MM/dd", lastYear), TimestampUtil.format(context, lastYear).toString());
    }
}
