/*
 * Formats Joda DateTimes for display with the device's date and time patterns, which
 * loadDateTimePattern reads once into static fields; every formatter that uses those patterns
 * needs it to have run first. Also produces relative ages for comments, detects the device's short
 * date order, and converts a UTC timestamp string to epoch seconds.
 */
package com.cyletec.precheckin.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public  class DatetimeUtil {
    /**
     * Literal T and Z surround a millisecond time; the Z is not parsed as a zone, so UTC is set
     * separately.
     */
    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static String datePattern;
    private static  String timePattern;
    /**
     * Index 0 is a placeholder so Joda's getDayOfWeek, 1 for Monday through 7 for Sunday, indexes
     * the array directly.
     */
    private static String dayOfWeek[] = {" ", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    public static String getDatePattern() {
        return datePattern;
    }

    public static String getTimePattern() {
        return timePattern;
    }

    public static void loadDateTimePattern(Context context) {
        // The casts assume the platform returns SimpleDateFormat instances, which expose their
        // pattern strings.
        SimpleDateFormat sdf_date = (SimpleDateFormat) DateFormat.getDateFormat(context);
        SimpleDateFormat sdf_time = (SimpleDateFormat) DateFormat.getTimeFormat(context);

        datePattern = sdf_date.toPattern();
        timePattern = sdf_time.toPattern();
    }

    /**
     * Compares calendar dates in the default zone, not elapsed hours: with now at 00:10, a time at
     * 23:50 on the previous evening gives YESTERDAY. Other days get the full date and time.
     */
    public static String formatToYesterdayTodayTomorrow(DateTime dateTime) {
        DateTime now = new DateTime();
        DateTime yesterday = now.minusDays(1);
        DateTime tomorrow = now.plusDays(1);
        DateTimeFormatter timeFmt = DateTimeFormat.forPattern(timePattern);
        DateTimeFormatter fullFmt = DateTimeFormat.forPattern(datePattern + ", " + timePattern);

        if (dateTime.toLocalDate().equals(now.toLocalDate())) {
            return "TODAY, " + timeFmt.print(dateTime);
        } else if (dateTime.toLocalDate().equals(yesterday.toLocalDate())) {
            return "YESTERDAY, " + timeFmt.print(dateTime);
        } else if (dateTime.toLocalDate().equals(tomorrow.toLocalDate())) {
            return "TOMORROW, " + timeFmt.print(dateTime);
        } else {
            return fullFmt.print(dateTime);
        }
    }

    public static String formatToWeekDay(DateTime dateTime) {
        DateTime now = new DateTime();
        DateTime yesterday = now.minusDays(1);
        DateTime tomorrow = now.plusDays(1);
        DateTimeFormatter timeFmt = DateTimeFormat.forPattern(timePattern);
        DateTimeFormatter fullFmt = DateTimeFormat.forPattern(datePattern + ", " + timePattern);

        if (dateTime.toLocalDate().equals(now.toLocalDate())) {
            return "TODAY, " + timeFmt.print(dateTime);
        } else if (dateTime.toLocalDate().equals(yesterday.toLocalDate())) {
            return "YESTERDAY, " + timeFmt.print(dateTime);
        } else if (dateTime.toLocalDate().equals(tomorrow.toLocalDate())) {
            return "TOMORROW, " + timeFmt.print(dateTime);
        } else {
            // Weekday names come from the fixed English table, e.g. getDayOfWeek 3 gives
            // Wednesday.
            return dayOfWeek[dateTime.getDayOfWeek()] + ", " + fullFmt.print(dateTime);
        }
    }

    /**
     * The getStandard values truncate, so 59 minutes gives 59 minutes ago, 90 minutes gives 1 hour
     * ago and 47 hours gives yesterday; from 48 hours on the date is printed. A future time has a
     * negative duration and reads as just now.
     */
    public static String formatDateTimeForComment(DateTime dateTime) {
        DateTimeFormatter timeFmt = DateTimeFormat.forPattern(datePattern + ", " + timePattern);
        DateTime now = new DateTime();
        Duration duration = new Duration(dateTime, now);
        long totalMinutes = duration.getStandardMinutes();
        long totalHours = duration.getStandardHours();
        long totalDays = duration.getStandardDays();

        if (totalMinutes < 1) {
            return "just now";
        } else if (totalMinutes == 1) {
            return "1 minute ago";
        } else if (totalMinutes < 60) {
            return totalMinutes + " minutes ago";
        } else if (totalHours == 1) {
            return "1 hour ago";
        } else if (totalHours < 24) {
            return totalHours + " hours ago";
        } else if (totalDays == 1) {
            return "yesterday";
        } else {
            return timeFmt.print(dateTime);
        }
    }

    /**
     * Formats one fixed instant with the device's short date format and returns the first
     * candidate pattern that gives the identical string, or null when none does, e.g. when the
     * device uses a separator other than a slash.
     */
    private static String getCurrentShortDateFormat(Context context){
        String shortPatterns[] = { "MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd"};
        // sample date whose day is above 12, so day and month can't be mixed up
        Date date = new Date(24638400000L);
        String shortFormat = null;

        java.text.DateFormat df = DateFormat.getDateFormat(context);
        String frmDate = df.format(date); //get formatted date

        SimpleDateFormat sdf = new SimpleDateFormat();
        for(int i=0;i<shortPatterns.length;i++) {
            sdf.applyPattern(shortPatterns[i]);
            String out = sdf.format(date);
            int comparation=out.compareTo(frmDate);
            if(comparation==0) {
                shortFormat=shortPatterns[i];
                break;
            }
        }
        return shortFormat;
    }

    public static String getDateFormat(Context context){

        String theValue = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        // A null or empty system setting falls back to detection, which can itself return null.
        if(TextUtils.isEmpty(theValue)){
            theValue= getCurrentShortDateFormat(context);
        }
        return theValue;
    }
    /**
     * Returns seconds since the epoch, or 0 when parsing fails or the string is null. The trailing
     * Z is matched as a literal and marks the time as UTC.
     */
    public static  Long convertStringToUnixTime(String strDate){

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = sdf.parse(strDate);
            return getTimestampWithDate(date);
        } catch (Exception e) {

        }
        return 0L;
    }
    public static Long getTimestampWithDate(Date date){
        // Integer division drops the milliseconds, e.g. 1999 ms gives 1.
        return (date.getTime()/1000);
    }

    /**
     * Builds the date pattern, a comma and a space, then the time pattern, the same layout the
     * other formatters use for full dates.
     */
    public static StringBuffer getDateTimeDesc(final  DateTime dateTime){
        StringBuffer desc = new StringBuffer();
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern(getDatePattern());
        desc.append(dateFormat.print(dateTime));
        dateFormat = DateTimeFormat.forPattern(getTimePattern());
        desc.append(", ").append(dateFormat.print(dateTime));
        return desc;
    }

}
