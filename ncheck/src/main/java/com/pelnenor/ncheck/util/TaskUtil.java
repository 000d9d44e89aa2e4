/*
 * Converts break-time lists to and from JSON, and works out which parts of recurring daily breaks
 * fall inside a check-in to check-out span. Every method shares one Jackson mapper whose date
 * format is set once in the static block, so TimestampPeriod dates are written and read in the
 * YMD_HMSS_FORMAT2 pattern. getActualBreakTime turns the daily periods into dated windows, clips
 * them to the worked span and returns JSON that getBreakTimestamp can parse back and
 * getTotalBreakTime can sum.
 */
package com.pelnenor.ncheck.util;

import com.pelnenor.ncheck.bo.Task;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

public class TaskUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.setDateFormat(new SimpleDateFormat(DateUtil.DateFormat.YMD_HMSS_FORMAT2.getFormat()));
    }

    public static String getBreakTime(List<Task.TimePeriod> breakTimeList) {
        try {
            return MAPPER.writeValueAsString(breakTimeList);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A null or unparsable string gives an empty ArrayList, while a parsed result comes from
     * Arrays.asList and so is fixed-size.
     */
    public static List<Task.TimePeriod> getBreakTime(String breakTime) {
        try {
            if (breakTime != null) {
                return Arrays.asList(MAPPER.readValue(breakTime, Task.TimePeriod[].class));
            }
        } catch (IOException e) {
        }
        return new ArrayList<>();
    }

    public static String getBreakTimestamp(List<Task.TimestampPeriod> breakTimeList) {
        try {
            return MAPPER.writeValueAsString(breakTimeList);
        } catch (IOException e) {
            return null;
        }
    }

    public static List<Task.TimestampPeriod> getBreakTimestamp(String breakTime) {
        try {
            return Arrays.asList(MAPPER.readValue(breakTime, Task.TimestampPeriod[].class));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public static String getActualBreakTime(List<Task.TimePeriod> breakTimeList, Date checkinTime,
            Date checkoutTime) {
        List<Task.TimestampPeriod> actualTimePeriod = new ArrayList<>();
        List<Task.TimestampPeriod> breakPeriodList = new ArrayList<>();
        // If either time is missing, or check-out is not after check-in, the loops are skipped and
        // the empty list is serialized as "[]".
        if (checkinTime != null && checkoutTime != null && checkoutTime.after(checkinTime)) {
            // Windows are built for each day from the day before check-in through two days after
            // check-out, inclusive, so a break that starts on an earlier day and runs past
            // midnight into the worked span is still found.
            Date checkinDay = DateUtil.addDays(DateUtil.getZeroDay(checkinTime), -1);
            Date checkoutDay = DateUtil.addDays(DateUtil.getZeroDay(checkoutTime), 2);
            while (!checkoutDay.before(checkinDay)) {
                for (Task.TimePeriod timePeriod : breakTimeList) {
                    Date breakStart = DateUtil.combineDateAndTime(checkinDay, (int) timePeriod.getStart());
                    Date breakEnd = DateUtil.combineDateAndTime(checkinDay, (int) timePeriod.getEnd());
                    // A window whose start falls after its end crosses midnight, so its end is
                    // moved to the next day.
                    if (breakStart.after(breakEnd)) {
                        breakEnd = DateUtil.addDays(breakEnd, 1);
                    }
                    Task.TimestampPeriod breakPeriod = new Task.TimestampPeriod();
                    breakPeriod.setStart(breakStart);
                    breakPeriod.setEnd(breakEnd);
                    breakPeriodList.add(breakPeriod);
                }
                checkinDay = DateUtil.addDays(checkinDay, 1);
            }
            for (Task.TimestampPeriod breakPeriod : breakPeriodList) {
                // The overlap test is inclusive, and overlapping windows are then clipped to the
                // span: a window 12:00–13:00 with check-in at 12:30 yields 12:30–13:00, and a
                // window ending exactly at check-in yields a zero-length period.
                if (!checkoutTime.before(breakPeriod.getStart())
                        && !checkinTime.after(breakPeriod.getEnd())) {
                    Date breakStart =
                            checkinTime.after(breakPeriod.getStart()) ? checkinTime : breakPeriod.getStart();
                    Date breakEnd =
                            checkoutTime.before(breakPeriod.getEnd()) ? checkoutTime : breakPeriod.getEnd();
                    Task.TimestampPeriod timestampPeriod = new Task.TimestampPeriod();
                    timestampPeriod.setStart(breakStart);
                    timestampPeriod.setEnd(breakEnd);
                    actualTimePeriod.add(timestampPeriod);
                }
            }
        }
        try {
            return MAPPER.writeValueAsString(actualTimePeriod);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each period is truncated to whole seconds before it is added, so two 1500 ms periods total
     * 2, not 3.
     */
    public static Long getTotalBreakTime(List<Task.TimestampPeriod> actualBreakTimelist) {
        long period = 0;
        for (Task.TimestampPeriod timePeriod : actualBreakTimelist) {
            period += ((timePeriod.getEnd().getTime() - timePeriod.getStart().getTime()) / 1000);
        }
        return period;
    }
}
