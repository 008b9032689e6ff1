/*
 * Converts "yyyyMMdd HH:mm" text to epoch milliseconds, reads single calendar fields back out of
 * those values, and narrows Realm queries on the "datetime2" field to whole-day ranges. Calendar
 * fields are read in the device's default time zone. Integer day numbers are turned into Dates by
 * DateUtil before they become query bounds. Every query range has an inclusive lower bound and an
 * exclusive upper bound.
 */
package jp.co.mivavio.vaccine.util;

import android.annotation.SuppressLint;
import android.util.Log;

import io.realm.RealmQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.co.mivavio.vaccine.AppController;

public class DatetimeUtil {

    public boolean pauseMigration = false;

    /**
     * Returns the instance held by AppController; it does not create a new one.
     */
    public static DatetimeUtil shared() {
        return AppController.getDatetimeUtil();
    }

    public DatetimeUtil() {
    }

    final String format = "yyyyMMdd HH:mm";

    /**
     * Parses in the device's default time zone, so the same text can give a different millisecond
     * value than the overload below when that one is given another zone.
     */
    public long datetime2FromDatetime(String fromdatetime) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Stays 1 when parsing fails, so the caller gets one millisecond after the epoch instead
        // of an exception.
        long res = 1;
        try {
            Date date = sdf.parse(fromdatetime);
            res = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    public long datetime2FromDatetime(String fromdatetime, TimeZone timeZone) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Must be set before parse, or the text is read in the default zone.
        sdf.setTimeZone(timeZone);
        long res = 1;
        try {
            Date date = sdf.parse(fromdatetime);
            res = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return res;
    }

    public int year(long datetime2) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(datetime2);
        return cal.get(Calendar.YEAR);
    }

    public int month(long datetime2) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(datetime2);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
        return cal.get(Calendar.MONTH) + 1;
    }

    public int day(long datetime2) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(datetime2);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int hour(long datetime2) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(datetime2);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int minute(long datetime2) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(datetime2);
        return cal.get(Calendar.MINUTE);
    }

    public int dateInt(long datetime2) {
        return DateUtil.toNumber(new Date(datetime2));
    }

    public long startOfDay(long datetime2) {
        Date date = new Date(datetime2);
        return DateUtil.startOfDay(date).getTime();
    }

    public RealmQuery queryEqualDate(RealmQuery query, int date) {
        Date start = DateUtil.dateFromNumber(date);
        // The end is the start of the following day, so the half-open range covers exactly one
        // day.
        Date end = DateUtil.addingDay(start, 1);
        Log.d("QueryEqualDate", "start :" + start.getTime());
        Log.d("QueryEqualDate", "end :" + end.getTime());
        return query.greaterThanOrEqualTo("datetime2", start.getTime()).lessThan("datetime2", end.getTime());
    }

    public RealmQuery queryLessThanDate(RealmQuery query, int date) {
        Date end = DateUtil.dateFromNumber(date);
        // Matches only records earlier than the start of the given day.
        return query.lessThan("datetime2", end.getTime());
    }

    public RealmQuery queryBetweenDate(RealmQuery query, int from, int end) {
        Date f = DateUtil.dateFromNumber(from);
        Date t = DateUtil.dateFromNumber(end);
        // The end day itself is excluded; queryBetweenDateContains below moves the bound one day
        // later to include it.
        return query.greaterThanOrEqualTo("datetime2", f.getTime()).lessThan("datetime2", t.getTime());
    }

    public RealmQuery queryBetweenDateContains(RealmQuery query, int from, int end) {
        Date f = DateUtil.dateFromNumber(from);
        Date t = DateUtil.addingDay(DateUtil.dateFromNumber(end), 1);
        return query.greaterThanOrEqualTo("datetime2", f.getTime()).lessThan("datetime2", t.getTime());
    }
}
