/*
 * Text for times, periods, distances and account details. Times are seconds since the epoch;
 * periods (silence, device alert, silent scenes) are seconds from midnight, shown "HH:mm--HH:mm";
 * repeat days are a bit set, bit 0 Monday to bit 6 Sunday.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    /**
     * Groups records by the hour they fall in.
     */
    public static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);
    public static final int SECONDS_OF_DAY = 24 * 3600;

    private FormatUtils() {
    }

    public static String format(String pattern, long timeSeconds) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeSeconds * 1000L));
    }

    /**
     * Date and time to the second, e.g. "2024-05-01 08:30:05"; "" for a time not set (0 or less).
     */
    public static String formatDateTime(long timeSeconds) {
        return timeSeconds <= 0 ? "" : format("yyyy-MM-dd HH:mm:ss", timeSeconds);
    }

    /**
     * Date and time to the minute, e.g. "2024-05-01 08:30".
     */
    public static String formatTime(long timeSeconds) {
        return format("yyyy-MM-dd HH:mm", timeSeconds);
    }

    /**
     * Short form for lists: "08:30" today, "05-01 08:30" this year, else the full date.
     */
    public static String formatTime(Context context, long timeSeconds) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeSeconds * 1000L);
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return formatTime(timeSeconds);
        }
        if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            return format("MM-dd HH:mm", timeSeconds);
        }
        return format("HH:mm", timeSeconds);
    }

    public static String formatTimestamp(Context context, long timeSeconds) {
        return formatTime(context, timeSeconds);
    }

    public static String formatLocationTime(Context context, long timeSeconds) {
        return formatTime(context, timeSeconds);
    }

    /**
     * "HH:mm" to {hour, minute}; {0, 0} when it does not parse.
     */
    public static int[] parseTime(String time) {
        int[] result = new int[2];
        if (!TextUtils.isEmpty(time)) {
            String[] parts = time.trim().split(":");
            try {
                result[0] = Integer.parseInt(parts[0]);
                result[1] = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            } catch (NumberFormatException e) {
                return new int[2];
            }
        }
        return result;
    }

    public static int toDaySeconds(String time) {
        int[] hourMinute = parseTime(time);
        return (hourMinute[0] * 3600 + hourMinute[1] * 60) % SECONDS_OF_DAY;
    }

    public static String toClock(int daySeconds) {
        int seconds = ((daySeconds % SECONDS_OF_DAY) + SECONDS_OF_DAY) % SECONDS_OF_DAY;
        return String.format(Locale.US, "%02d:%02d", seconds / 3600, seconds % 3600 / 60);
    }

    /**
     * "22:00", "07:00" to {79200, 25200}.
     */
    public static int[] parseTimeRange(String startTime, String endTime) {
        return new int[]{toDaySeconds(startTime), toDaySeconds(endTime)};
    }

    public static int[] parseAlertPeriod(String startTime, String endTime) {
        return parseTimeRange(startTime, endTime);
    }

    /**
     * 79200, 25200 to {"22:00", "07:00"}; null when the period is not set (both 0).
     */
    public static String[] splitTimeRange(int startTime, int endTime) {
        if (startTime == 0 && endTime == 0) {
            return null;
        }
        return new String[]{toClock(startTime), toClock(endTime)};
    }

    public static String[] splitAlertPeriod(int startTime, int endTime) {
        return splitTimeRange(startTime, endTime);
    }

    /**
     * 79200, 25200 to "22:00--07:00", the form the pickers show.
     */
    public static String formatTimeRange(int startTime, int endTime) {
        return toClock(startTime) + "--" + toClock(endTime);
    }

    public static String formatAlertPeriod(int startTime, int endTime) {
        return formatTimeRange(startTime, endTime);
    }

    public static String formatPeriod(int startTime, int endTime) {
        return formatTimeRange(startTime, endTime);
    }

    /**
     * The labels of the set days in week order, joined by spaces: 5 (Monday, Wednesday) gives
     * "Mon Wed".
     */
    public static String formatRepeatDays(String[] dayLabels, int days) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < dayLabels.length && i < 7; i++) {
            if ((days & (1 << i)) != 0) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(dayLabels[i]);
            }
        }
        return builder.toString();
    }

    public static String formatRepeat(String[] dayLabels, int days) {
        return formatRepeatDays(dayLabels, days);
    }

    /**
     * Metres under 1 km ("350m"), else kilometres with one decimal ("1.2km").
     */
    public static String formatDistance(double lat1, double lng1, double lat2, double lng2) {
        double metres = GeneralUtil.distance(lat1, lng1, lat2, lng2);
        if (metres < 1000) {
            return String.format(Locale.US, "%dm", Math.round(metres));
        }
        return String.format(Locale.US, "%.1fkm", metres / 1000);
    }

    /**
     * Hides the middle of a phone number: "13812345678" gives "138****5678"; shorter than 7
     * characters is shown as it is.
     */
    public static String formatPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * Hides most of the name part: "alice@example.com" gives "al***@example.com".
     */
    public static String formatEmail(String email) {
        if (email == null) {
            return "";
        }
        int at = email.indexOf('@');
        if (at <= 0) {
            return email;
        }
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }
}
