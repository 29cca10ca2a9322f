package org.cydelin.devicelog.common;

import android.os.AsyncTask;
import android.util.Pair;

import java.util.Date;

public class Utils {
    /**
     * Null-safe equality; boxed primitives compare by value.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Runs the task on the shared pool executor, so tasks do not wait for each other, and returns
     * it for cancelling.
     */
    @SafeVarargs
    public static <P, G, R> AsyncTask<P, G, R> execute(AsyncTask<P, G, R> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Returns the start of the local day holding date and the start of the next local day, in
     * epoch milliseconds.
     */
    public static Pair<Long, Long> getDateAndTomorrowLong(Date date) {
        Date day = Time.getDayLocal(date);
        return Pair.create(day.getTime(), Time.addDaysLocal(day, 1).getTime());
    }

    /**
     * Concatenates the arrays in order.
     */
    public static String[] join(String[]... arrays) {
        int length = 0;
        for (String[] a : arrays) {
            length += a.length;
        }
        String[] result = new String[length];
        int i = 0;
        for (String[] a : arrays) {
            System.arraycopy(a, 0, result, i, a.length);
            i += a.length;
        }
        return result;
    }

    /**
     * Joins the items with the separator between them.
     */
    public static CharSequence join(String separator, String[] items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb;
    }

    /**
     * Returns s repeated count times; 0 or less gives "".
     */
    public static String multiply(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
