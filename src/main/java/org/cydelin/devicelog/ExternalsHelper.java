/*
 * Queries the system call log through the content resolver, once for the calls overlapping a time
 * range and once for the nearest calls on either side of a day. Range results carry a contact
 * name, looked up once per distinct number when READ_CONTACTS is granted, and progress is reported
 * after each row. Every cursor is closed in a finally block, and a missing permission or a null
 * cursor yields an empty list or null dates.
 */
package org.cydelin.devicelog;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cydelin.common.Tuple2;
import org.cydelin.devicelog.common.Action2;
import org.cydelin.devicelog.common.Utils;
import org.cydelin.devicelog.entities.CallEvent;

/**
 * Reads data kept outside the app: the phone's call log, named from the contacts. Without the
 * READ_CALL_LOG permission there are no calls.
 */
public class ExternalsHelper {
    private final Context _context;

    private ExternalsHelper(Context context) {
        _context = context;
    }

    /**
     * Builds a new helper on each call, bound to the application context.
     */
    public static ExternalsHelper get(Context context) {
        return new ExternalsHelper(context.getApplicationContext());
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(_context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The calls that overlap [from, to), ordered by start. A call with no duration counts when it
     * starts inside the range.
     */
    public List<CallEvent> getCallsOnOff(Date from, Date to, Action2<Integer, Integer> progress) {
        List<CallEvent> result = new ArrayList<>();
        // Without READ_CALL_LOG the empty list comes back and no query runs.
        if (!isGranted(Manifest.permission.READ_CALL_LOG))
            return result;

        boolean canReadContacts = isGranted(Manifest.permission.READ_CONTACTS);
        // Contact names by number, filled the first time a number is seen; null names are stored
        // too, so a number without a contact is looked up only once.
        Map<String, String> names = new HashMap<>();
        ContentResolver resolver = _context.getContentResolver();
        // The duration column is in seconds. "? - duration * 1000" is numeric, so it compares with
        // the date column as a number.
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NUMBER},
                CallLog.Calls.DATE + "<? and (" + CallLog.Calls.DATE + ">=? or " + CallLog.Calls.DATE + ">?-" + CallLog.Calls.DURATION + "*1000)",
                new String[]{"" + to.getTime(), "" + from.getTime(), "" + from.getTime()},
                CallLog.Calls.DATE);
        // A call is kept when it starts before to and either starts at or after from or ends after
        // from; e.g. from 1000 and to 5000 ms keep a call at 400 lasting 1 s, since 400 > 1000 -
        // 1000, but drop one at 400 lasting 0 s and one at 0 lasting 1 s. A null cursor gives the
        // empty list.
        if (cursor == null)
            return result;
        try {
            // Total row count, the second value passed to progress; the first is the 1-based
            // position of the row just added.
            int count = cursor.getCount();
            while (cursor.moveToNext()) {
                String number = cursor.getString(3);
                String name = null;
                if (canReadContacts && !TextUtils.isEmpty(number)) {
                    if (!names.containsKey(number))
                        names.put(number, getContactName(resolver, number));
                    name = names.get(number);
                }
                // Fields by projection index: date, duration turned from seconds into
                // milliseconds, type, number, name.
                result.add(new CallEvent(cursor.getLong(0), cursor.getLong(1) * 1000, cursor.getInt(2), number, name));
                progress.run(cursor.getPosition() + 1, count);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String getContactName(ContentResolver resolver, String number) {
        Cursor cursor = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null)
            return null;
        try {
            // The first matching contact's display name, or null when the number has no contact.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The start of the latest call before the day and of the earliest call from the next day on,
     * each null where there is none.
     */
    public Tuple2<Date, Date> getPrevAndNext(Date day) {
        if (!isGranted(Manifest.permission.READ_CALL_LOG))
            return Tuple2.create(null, null);

        // first bounds the search back from the day, second the search forward.
        Pair<Long, Long> dayAndTomorrow = Utils.getDateAndTomorrowLong(day);
        // Latest call starting before first, by descending date; earliest call starting at or
        // after second, by ascending date.
        return Tuple2.create(
                getFirstCallStart(CallLog.Calls.DATE + "<?", dayAndTomorrow.first, CallLog.Calls.DATE + " desc"),
                getFirstCallStart("?<=" + CallLog.Calls.DATE, dayAndTomorrow.second, CallLog.Calls.DATE));
    }

    private Date getFirstCallStart(String selection, long time, String sortOrder) {
        Cursor cursor = _context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.DATE}, selection, new String[]{"" + time}, sortOrder);
        if (cursor == null)
            return null;
        try {
            // Only the top row counts; no row gives null.
            return cursor.moveToFirst() ? new Date(cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
