/*
 * Formats Unix timestamps given in seconds as date strings, using either a fixed pattern or one
 * the caller supplies. Each overload multiplies by 1000 to get the milliseconds that Date expects.
 * SimpleDateFormat formats in the device's default time zone.
 */
package cn.lorsatix.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式处理类
 *
 */
public class DateUtils {
    /**
     * 时间戳转换成日期
     *
     * @param timestampString
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static String Timestamp2Date(String timestampString) {
        // An empty string gives an empty result, a non-numeric string throws
        // NumberFormatException, and null throws at isEmpty.
        if (timestampString.isEmpty()) {
            return "";
        } else {
            // Seconds become milliseconds, so "90" becomes 90000 ms, which is 00:01:30 UTC on the
            // epoch day.
            Long timestamp = Long.parseLong(timestampString) * 1000;
            return new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .format(new Date(timestamp));
        }
    }

    /**
     * 时间戳转换成日期
     *
     * @param timestampString
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static String Timestamp2Date(String timestampString, String format) {
        if (timestampString.isEmpty()) {
            return "";
        } else {
            Long timestamp = Long.parseLong(timestampString) * 1000;
            return new SimpleDateFormat(format)
                    .format(new Date(timestamp));
        }
    }

    /**
     * 时间戳转换成日期
     *
     * @param timestampSeconds
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static String Timestamp2Date(long timestampSeconds, String format) {
        // FileDownloadUtils passes System.currentTimeMillis() / 1000 here to show the current time
        // as "HH:mm".
        Long timestamp = timestampSeconds * 1000;
        return new SimpleDateFormat(format).format(new Date(timestamp));
    }

}
